// Host stand-in: the box anchor of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;

/**
 * Anchors on the bounds of its owner figure; its listeners hear when the owner moves.
 */
public class ChopBoxAnchor extends AbstractAnchor implements FigureListener {

    private IFigure owner;

    public ChopBoxAnchor(IFigure owner) {
        this.owner = owner;
    }

    public PrecisionPoint getLocation(int orientation, double expansion) {
        Rectangle r = owner.getBounds();
        double x = r.x + r.width / 2.0;
        double y = r.y + r.height / 2.0;
        if (orientation == PositionConstants.EAST)
            x = r.x + r.width + expansion;
        else if (orientation == PositionConstants.WEST)
            x = r.x - expansion;
        else if (orientation == PositionConstants.NORTH)
            y = r.y - expansion;
        else if (orientation == PositionConstants.SOUTH)
            y = r.y + r.height + expansion;
        return new PrecisionPoint(x, y);
    }

    /**
     * Where the line from the centre of the bounds to the reference crosses the bounds.
     */
    public PrecisionPoint getLocation(double refx, double refy,
            double localTheta) {
        Rectangle r = owner.getBounds();
        double cx = r.x + r.width / 2.0;
        double cy = r.y + r.height / 2.0;
        double dx = refx - cx;
        double dy = refy - cy;
        if (dx == 0 && dy == 0)
            return new PrecisionPoint(cx, cy);
        double scale = 0.5 / Math.max(Math.abs(dx) / Math.max(r.width, 1),
                Math.abs(dy) / Math.max(r.height, 1));
        return new PrecisionPoint(cx + dx * scale, cy + dy * scale);
    }

    public void addAnchorListener(IAnchorListener listener) {
        if (!hasAnchorListeners())
            owner.addFigureListener(this);
        super.addAnchorListener(listener);
    }

    public void removeAnchorListener(IAnchorListener listener) {
        super.removeAnchorListener(listener);
        if (!hasAnchorListeners())
            owner.removeFigureListener(this);
    }

    public void figureMoved(IFigure source) {
        fireAnchorMoved();
    }

}
