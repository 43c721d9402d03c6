// Host stand-in: the bend-points feedback of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.eclipse.draw2d.geometry.Point;

/**
 * Handles on the corners and sides of a rectangle, by which a tool resizes it.
 */
public interface IBendPointsFeedback extends IFeedback {

    IRectangleProvider getBoundsProvider();

    void setBoundsProvider(IRectangleProvider boundsProvider);

    /**
     * The side or corner (PositionConstants) of the handle at the point of the feedback layer, or
     * PositionConstants.NONE.
     */
    int getOrientation(Point point);

}
