// Host stand-in: the toolbar layout of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A ToolbarLayout that also places its children along the major axis when the container has room
 * beyond their preferred sizes: it stretches them to share it, or else moves them as the major
 * alignment (ToolbarLayout's ALIGN_ constants) says.
 */
public class AdvancedToolbarLayout extends ToolbarLayout {

    private int majorAlignment = ALIGN_TOPLEFT;

    private boolean stretchMajorAxis = false;

    public AdvancedToolbarLayout(boolean horizontal) {
        super(horizontal);
    }

    public void setMajorAlignment(int alignment) {
        this.majorAlignment = alignment;
    }

    public void setStretchMajorAxis(boolean stretch) {
        this.stretchMajorAxis = stretch;
    }

    @Override
    public void layout(IFigure parent) {
        super.layout(parent);
        List<?> children = parent.getChildren();
        if (children.isEmpty())
            return;
        Rectangle area = transposer.t(parent.getClientArea());
        Rectangle last = transposer.t(((IFigure) children.get(children.size() - 1)).getBounds());
        int extra = area.bottom() - last.bottom();
        if (extra <= 0)
            return;
        int offset = 0;
        for (int i = 0; i < children.size(); i++) {
            IFigure child = (IFigure) children.get(i);
            Rectangle bounds = transposer.t(child.getBounds());
            if (stretchMajorAxis) {
                int grow = extra / children.size() + (i < extra % children.size() ? 1 : 0);
                bounds.y += offset;
                bounds.height += grow;
                offset += grow;
            } else if (majorAlignment == ALIGN_CENTER) {
                bounds.y += extra / 2;
            } else if (majorAlignment == ALIGN_BOTTOMRIGHT) {
                bounds.y += extra;
            }
            child.setBounds(transposer.t(bounds));
        }
    }

}
