// Host stand-in: the connection anchor of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;

/**
 * Where a connection ends on a figure. Points are in the coordinates of the figure's layer.
 */
public interface IAnchor {

    /**
     * The point on the side named by the orientation (a PositionConstants direction), moved
     * outwards by the expansion.
     */
    PrecisionPoint getLocation(int orientation, double expansion);

    /**
     * The point where a line towards the reference point leaves the anchor.
     */
    PrecisionPoint getLocation(double refx, double refy, double localTheta);

    void addAnchorListener(IAnchorListener listener);

    void removeAnchorListener(IAnchorListener listener);

}
