/*
 * A figure that anchors itself to the bottom-right of its nearest enclosing Viewport and follows
 * that corner as the viewport scrolls or resizes. It revalidates on every range-model change, and
 * layout() shifts it by however far the client area's bottom-right moved. The mouse handlers work
 * in sequence: move picks the edge under the pointer and a cursor, down stores the start point and
 * bounds, drag rebuilds bounds from those, and up clears the state.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Cursor;

public class FeatureBaseFigure extends Figure
        implements PropertyChangeListener {

    /**
     * Scratch rectangle shared by all instances and filled by getClientArea during layout.
     */
    private static Rectangle RECTANGLE = new Rectangle();

    private Viewport viewport = null;

    /**
     * (0,0) marks that the figure has not been placed yet.
     */
    private Point lastViewportBottomRight = new Point();

    private Point startLocation;

    private Rectangle figureBounds;

    private boolean moveOrResize;

    /**
     * PositionConstants flags for the edge under the pointer, set by mouse move; 0 makes drags do
     * nothing.
     */
    private int position = 0;

    public FeatureBaseFigure() {
        super();
        setRequestFocusEnabled(true);
    }

    public void setOffTopRightPosition(Point p) {
    }

    @Override
    protected void layout() {
        if (viewport != null) {
            layout(viewport.getClientArea(RECTANGLE));
        }
        super.layout();
    }

    private Viewport findViewport() {
        for (IFigure p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof Viewport) {
                return (Viewport) p;
            }
        }
        return null;
    }

    @Override
    public void addNotify() {
        viewport = findViewport();
        if (viewport != null) {
            viewport.getHorizontalRangeModel()
                    .addPropertyChangeListener(this);
            viewport.getVerticalRangeModel().addPropertyChangeListener(this);
        }
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (viewport != null) {
            viewport.getHorizontalRangeModel()
                    .removePropertyChangeListener(this);
            viewport.getVerticalRangeModel().removePropertyChangeListener(this);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        revalidate();
    }

    private void layout(Rectangle viewportClientArea) {
        Point bottomRight = viewportClientArea.getBottomRight();
        if (!bottomRight.equals(lastViewportBottomRight)) {
            Rectangle bounds = getBounds().getCopy();
            Dimension preferredSize = getPreferredSize();
            // The first placement puts the figure at its preferred size flush with the corner;
            // e.g. bottom-right (1000,700) with preferred size 300x200 gives (700,500,300,200).
            // Later changes shift it by the corner's movement, so going from (1000,700) to
            // (1100,750) moves it 100 right and 50 down and keeps its size.
            if (lastViewportBottomRight.x == 0
                    && lastViewportBottomRight.y == 0) {
                bounds.x = bottomRight.x - preferredSize.width;
                bounds.y = bottomRight.y - preferredSize.height;
                bounds.width = preferredSize.width;
                bounds.height = preferredSize.height;
            } else {
                bounds.x -= lastViewportBottomRight.x - bottomRight.x;
                bounds.y -= lastViewportBottomRight.y - bottomRight.y;
            }
            lastViewportBottomRight = bottomRight;
            setBounds(bounds);
        }
    }

    protected Object doHandleMouseDown(Point p) {
        requestFocus();
        startLocation = p;
        // Drags are measured from this start point and these bounds, not incrementally.
        figureBounds = getBounds().getCopy();
        return Boolean.TRUE;
    }

    protected Object doHandleMouseDrag(Point p) {
        if (startLocation == null)
            return Boolean.TRUE;
        if (position == 0)
            return Boolean.TRUE;
        int dx = 0, dy = 0, dw = 0, dh = 0;
        if (figureBounds == null)
            figureBounds = getBounds().getCopy();
        Rectangle rect = figureBounds.getCopy();
        Dimension diff = p.getDifference(startLocation);

        // A move translates in both axes, while a top-edge resize moves y and takes the same
        // amount off the height, keeping the bottom edge fixed.
        if ((position & PositionConstants.NORTH) == PositionConstants.NORTH) {
            // 拖动上边：移动或改变高度
            dy = diff.height;
            if (moveOrResize) {
                dx = diff.width;
            } else {
                dh = -diff.height;
            }
        }
        if ((position & PositionConstants.WEST) == PositionConstants.WEST) {
            // 拖动左边
            dx = diff.width;
            // Stops x from passing 5 pixels short of the right edge, while the width change still
            // uses the raw drag.
            dx = (rect.x + dx > rect.x + rect.width - 5) ? rect.width - 5 : dx;
            dw = -diff.width;
        }
        if ((position & PositionConstants.EAST) == PositionConstants.EAST) {
            // 拖动右边
            dw = diff.width;
        }
        if ((position & PositionConstants.SOUTH) == PositionConstants.SOUTH) {
            // 拖动下边
            dh = diff.height;
        }
        rect.x += dx;
        rect.y += dy;
        rect.width += dw;
        // Width and height never drop below 150. When shrinking from the left, x is pinned so the
        // right edge stays put: x 100 and width 200 dragged 100 right gives x 150, width 150,
        // right edge still 300. The top edge does the same for height, except during a move.
        if (rect.width < 150 && (position & PositionConstants.WEST) == PositionConstants.WEST)
            rect.x = figureBounds.x + figureBounds.width - 150;
        rect.width = rect.width < 150 ? 150 : rect.width;
        rect.height += dh;
        if (rect.height < 150 && !moveOrResize
                && (position & PositionConstants.NORTH) == PositionConstants.NORTH)
            rect.y = figureBounds.y + figureBounds.height - 150;
        rect.height = rect.height < 150 ? 150 : rect.height;
        setBounds(rect);
        revalidate();
        return Boolean.TRUE;
    }

    protected Object doHandleMouseMove(Point p) {
        Rectangle rect = getBounds().getCopy();
        // shrink changes rect in place. The first test finds points in the 10-pixel border band;
        // the second, on a rect now inset 30 from top and bottom, turns a point 10 to 30 pixels
        // below the top into NORTH.
        position = rect.shrink(10, 10).getPosition(p);
        if (position == PositionConstants.NONE) {
            int pos = rect.shrink(0, 20).getPosition(p);
            if (pos == PositionConstants.NORTH) {
                position = pos;
            }
        }
        moveOrResize = false;
        Cursor newCursor = null;
        switch (position) {
        case PositionConstants.SOUTH_EAST:
            newCursor = Cursors.SIZESE;
            break;
        case PositionConstants.NORTH_WEST:
            newCursor = Cursors.SIZENW;
            break;
        case PositionConstants.NORTH_EAST:
            newCursor = Cursors.SIZENE;
            break;
        case PositionConstants.SOUTH_WEST:
            newCursor = Cursors.SIZESW;
            break;
        case PositionConstants.WEST:
            newCursor = Cursors.SIZEW;
            break;
        case PositionConstants.NORTH:
            // Within NORTH, a point 10 to 40 pixels below the top selects move with a null cursor,
            // and the outer 10 pixels resize; e.g. with y=100, a pointer at 105 resizes and one at
            // 120 moves.
            if (p.y > getBounds().y + 10 && p.y < getBounds().y + 40) {
                moveOrResize = true;
            } else {
                newCursor = Cursors.SIZEN;
            }
            break;
        case PositionConstants.EAST:
            newCursor = Cursors.SIZEE;
            break;
        case PositionConstants.SOUTH:
            newCursor = Cursors.SIZES;
            break;
        }
        return newCursor;
    }

    protected Object doHandleMouseUp(Point p) {
        startLocation = null;
        position = 0;
        moveOrResize = false;
        return Boolean.TRUE;
    }

}
