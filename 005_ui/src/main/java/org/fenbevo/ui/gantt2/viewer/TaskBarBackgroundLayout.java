/*
 * Keeps two extra children pinned as 1x1 figures at the top-left and top-right corners of the
 * laid-out span, and widens the contents area the superclass computes. setConstraint captures
 * children by one of the two corner constraints, and remove forgets them. layoutChildren positions
 * the corner figures before handing the remaining work to the superclass.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;

public class TaskBarBackgroundLayout extends BackgroundLayout {

    /**
     * Corner constraint keys are autoboxed Integers matched with equals, so a caller must pass an
     * equal Integer for a child to be captured as a corner.
     */
    public static final Object CONSTRAINT_TOP_LEFT = 9;

    public static final Object CONSTRAINT_TOP_RIGHT = 12;

    private IFigure topLeft = null;

    private IFigure topRight = null;

    /**
     * @see org.fenbevo.ui.gantt2.viewer.BackgroundLayout#setConstraint(org.eclipse.draw2d.IFigure,
     *      java.lang.Object)
     */
    public void setConstraint(IFigure child, Object constraint) {
        // A corner child is only remembered in its field and never reaches the superclass; setting
        // the same corner again replaces the earlier reference.
        if (CONSTRAINT_TOP_LEFT.equals(constraint))
            topLeft = child;
        else if (CONSTRAINT_TOP_RIGHT.equals(constraint))
            topRight = child;
        else
            super.setConstraint(child, constraint);
    }

    /**
     * @see org.fenbevo.ui.gantt2.viewer.BackgroundLayout#remove(org.eclipse.draw2d.IFigure)
     */
    public void remove(IFigure child) {
        // Forgetting the corner stops it from being positioned on later layouts; super.remove
        // still runs in every case.
        if (child == topLeft)
            topLeft = null;
        else if (child == topRight)
            topRight = null;
        super.remove(child);
    }

    /**
     * @see org.fenbevo.ui.gantt2.viewer.BackgroundLayout#getContentsArea(org.eclipse.draw2d.IFigure)
     */
    protected Rectangle getContentsArea(IFigure container) {
        // Without a viewport the width stays 0, so the area only grows by the fixed 100-pixel
        // margin.
        int viewportWidth = 0;
        Viewport viewport = getViewport(container);
        if (viewport != null)
            viewportWidth = viewport.getBounds().width;
        Rectangle r = super.getContentsArea(container);
        // Example: contents x=0, width 500 and viewport width 800 give x=-100, width
        // 500+100+400=1000.
        r.x -= 100;
        r.width += 100 + viewportWidth / 2;
        return r;
    }

    /**
     * @see org.fenbevo.ui.gantt2.viewer.BackgroundLayout#layoutChildren(org.eclipse.draw2d.geometry.Rectangle,
     *      org.eclipse.draw2d.geometry.Rectangle, int, int, int, int)
     */
    protected void layoutChildren(Rectangle contentsArea,
            Rectangle viewportArea, int left, int top, int width, int height) {
        if (topLeft != null) {
            // RECT is reused for both corners, so its size and location are reset each time.
            RECT.setSize(1, 1);
            RECT.setLocation(left, contentsArea.y);
            topLeft.setBounds(RECT);
        }

        if (topRight != null) {
            RECT.setSize(1, 1);
            // left + width - 1 puts the one-pixel figure in the last column of the span, e.g. left
            // 10 and width 200 give x 209.
            RECT.setLocation(left + width - 1, contentsArea.y);
            topRight.setBounds(RECT);
        }

        super.layoutChildren(contentsArea, viewportArea, left, top, width,
                height);
    }

}
