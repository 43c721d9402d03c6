// Host stand-in: the bend-points feedback of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Square handles on the four corners and the middle of the four sides of the rectangle. The
 * middle handles of a side shorter than the hide-point length are left out.
 */
public class BendPointsFeedback extends AbstractFeedback implements IBendPointsFeedback {

    private static final int[] ORIENTATIONS = { PositionConstants.NORTH_WEST,
            PositionConstants.NORTH, PositionConstants.NORTH_EAST, PositionConstants.EAST,
            PositionConstants.SOUTH_EAST, PositionConstants.SOUTH,
            PositionConstants.SOUTH_WEST, PositionConstants.WEST };

    private int alpha = 255;

    private int hidePointLength = 0;

    private int pointHeight = 6;

    private Rectangle area = null;

    private final IFigure figure = new Figure() {
        protected void paintFigure(Graphics graphics) {
            graphics.setAlpha(alpha);
            for (int orientation : ORIENTATIONS) {
                Rectangle point = getPoint(orientation);
                if (point == null)
                    continue;
                if (fillColor != null) {
                    graphics.setBackgroundColor(fillColor);
                    graphics.fillRectangle(point);
                }
                if (borderColor != null) {
                    graphics.setForegroundColor(borderColor);
                    graphics.drawRectangle(point.getResized(-1, -1));
                }
            }
        }
    };

    protected IFigure getFigure() {
        return figure;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        figure.repaint();
    }

    public void setHidePointLength(int length) {
        this.hidePointLength = length;
        update();
    }

    public void setPointHeight(int height) {
        this.pointHeight = height;
        update();
    }

    public void update() {
        area = getScaledBounds();
        figure.setVisible(area != null);
        if (area != null)
            figure.setBounds(area.getExpanded(pointHeight, pointHeight));
        figure.repaint();
    }

    /**
     * The handle of the side or corner, or null when it is left out.
     */
    private Rectangle getPoint(int orientation) {
        if (area == null)
            return null;
        if ((orientation == PositionConstants.NORTH || orientation == PositionConstants.SOUTH)
                && area.width < hidePointLength)
            return null;
        if ((orientation == PositionConstants.EAST || orientation == PositionConstants.WEST)
                && area.height < hidePointLength)
            return null;
        int x = (orientation & PositionConstants.WEST) != 0 ? area.x
                : (orientation & PositionConstants.EAST) != 0 ? area.right() - 1
                        : area.x + area.width / 2;
        int y = (orientation & PositionConstants.NORTH) != 0 ? area.y
                : (orientation & PositionConstants.SOUTH) != 0 ? area.bottom() - 1
                        : area.y + area.height / 2;
        return new Rectangle(x - pointHeight / 2, y - pointHeight / 2, pointHeight, pointHeight);
    }

    public int getOrientation(Point point) {
        for (int orientation : ORIENTATIONS) {
            Rectangle handle = getPoint(orientation);
            if (handle != null && handle.contains(point))
                return orientation;
        }
        return PositionConstants.NONE;
    }

}
