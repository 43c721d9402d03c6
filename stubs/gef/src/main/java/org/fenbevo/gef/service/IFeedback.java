// Host stand-in: the feedback of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.gef.ZoomManager;

/**
 * Figures that a tool shows over a viewer's contents for a while (see IFeedbackService). The
 * feedback draws what its model gives, in the coordinates of the contents scaled by the zoom.
 */
public interface IFeedback {

    void setZoomManager(ZoomManager zoomManager);

    void addToLayer(IFigure layer);

    void removeFromLayer(IFigure layer);

    /**
     * Follows the model again.
     */
    void update();

}
