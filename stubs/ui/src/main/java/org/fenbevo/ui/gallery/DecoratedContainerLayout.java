// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Lays the decorations of a frame's content on top of one another, each filling the client area
 * unless a constraint (PositionConstants bits) puts it at its preferred size on that side.
 */
public class DecoratedContainerLayout extends AbstractLayout {

    @Override
    protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
        Dimension size = new Dimension();
        for (Object child : container.getChildren())
            size.union(((IFigure) child).getPreferredSize());
        return size.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
    }

    public void layout(IFigure container) {
        Rectangle area = container.getClientArea();
        for (Object child : container.getChildren()) {
            IFigure figure = (IFigure) child;
            Object constraint = getConstraint(figure);
            if (constraint instanceof Integer) {
                int sides = ((Integer) constraint).intValue();
                Dimension size = figure.getPreferredSize();
                int x = (sides & 4) != 0 ? area.right() - size.width : area.x;
                int y = (sides & 32) != 0 ? area.bottom() - size.height : area.y;
                figure.setBounds(new Rectangle(x, y, size.width, size.height));
            } else {
                figure.setBounds(area);
            }
        }
    }

    private final java.util.Map<IFigure, Object> constraints = new java.util.HashMap<IFigure, Object>();

    @Override
    public Object getConstraint(IFigure child) {
        return constraints.get(child);
    }

    @Override
    public void setConstraint(IFigure child, Object constraint) {
        constraints.put(child, constraint);
    }

}
