/*
 * Lays out bars that span the whole background. Children added with CONSTRAINT_SELECTION are
 * registered as horizontal and/or vertical bars. layout stretches each bar across the union of the
 * contents area and the nearest enclosing viewport, keeping the bar's own y and height, or x and
 * width. The contents area comes from the contents figure (its freeform extent when freeform) or,
 * when none is set, from the container's client area; it is also the preferred size.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.FreeformFigure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.ui.gantt2.gefext.IFullHorizontalFigure;
import org.fenbevo.ui.gantt2.gefext.IFullVerticalFigure;

public class BackgroundLayout extends AbstractLayout {

    public static final Object CONSTRAINT_SELECTION = "selection"; //$NON-NLS-1$

    /**
     * Scratch rectangles shared by all instances; getContentsArea returns AREA itself, so its
     * result is overwritten by the next call.
     */
    protected static final Rectangle AREA = new Rectangle();

    protected static final Rectangle RECT = new Rectangle();

    private IFigure contents;

    private List<IFullHorizontalFigure> horizontalBars = new ArrayList<IFullHorizontalFigure>();

    private List<IFullVerticalFigure> verticalBars = new ArrayList<IFullVerticalFigure>();

    public IFigure getContents() {
        return contents;
    }

    public void setContents(IFigure contents) {
        this.contents = contents;
    }

    @Override
    protected Dimension calculatePreferredSize(IFigure container, int wHint,
            int hHint) {
        Rectangle area = getContentsArea(container);
        return area.getSize();
    }

    @Override
    public void setConstraint(IFigure child, Object constraint) {
        // A child implementing both interfaces is added to both lists.
        if (CONSTRAINT_SELECTION.equals(constraint)) {
            if (child instanceof IFullHorizontalFigure) {
                horizontalBars.add((IFullHorizontalFigure) child);
            }
            if (child instanceof IFullVerticalFigure) {
                verticalBars.add((IFullVerticalFigure) child);
            }
        } else {
            // Only other constraints are passed to AbstractLayout; "selection" children keep no
            // stored constraint.
            super.setConstraint(child, constraint);
        }
    }

    @Override
    public void remove(IFigure child) {
        super.remove(child);
        // Removes the child from both bar lists, so removal is safe for children that are in
        // neither.
        horizontalBars.remove(child);
        verticalBars.remove(child);
    }

    @Override
    public void layout(IFigure container) {
        Rectangle contentsArea = getContentsArea(container);
        Viewport viewport = getViewport(container);
        Rectangle viewportArea = viewport != null ? viewport.getBounds()
                : contentsArea;
        // Union of the two areas. Example: contents (0,0,800,600) and viewport (100,50,400,300)
        // give left 0, top 0, width max(500,800)-0=800, height max(350,600)-0=600; viewport
        // (-50,0,1000,300) instead gives left -50 and width max(950,800)+50=1000.
        int left = Math.min(viewportArea.x, contentsArea.x);
        int top = Math.min(viewportArea.y, contentsArea.y);
        int width = Math.max(viewportArea.x + viewportArea.width,
                contentsArea.x + contentsArea.width) - left;
        int height = Math.max(viewportArea.y + viewportArea.height,
                contentsArea.y + contentsArea.height) - top;
        layoutChildren(contentsArea, viewportArea, left, top, width, height);
    }

    protected void layoutChildren(Rectangle contentsArea,
            Rectangle viewportArea, int left, int top, int width, int height) {
        // The same rectangle is passed to every bar, so a bar must not keep a reference to it.
        Rectangle r = RECT;
        for (IFullHorizontalFigure bar : horizontalBars) {
            r.x = left;
            r.y = bar.getY();
            r.width = width;
            r.height = bar.getHeight();
            bar.setBounds(r);
        }
        for (IFullVerticalFigure bar : verticalBars) {
            r.x = bar.getX();
            r.y = top;
            r.width = bar.getWidth();
            r.height = height;
            bar.setBounds(r);
        }
    }

    /**
     * Returns the figure itself or its first Viewport ancestor, or null when there is none.
     */
    protected Viewport getViewport(IFigure figure) {
        if (figure == null)
            return null;
        if (figure instanceof Viewport)
            return (Viewport) figure;
        return getViewport(figure.getParent());
    }

    protected Rectangle getContentsArea(IFigure container) {
        Rectangle r = AREA;
        if (contents != null) {
            if (contents instanceof FreeformFigure) {
                r.setBounds(((FreeformFigure) contents).getFreeformExtent());
            } else {
                r.setBounds(contents.getBounds());
            }
        } else {
            // Without a contents figure the container's client area is written into r.
            container.getClientArea(r);
        }
        return r;
    }

}
