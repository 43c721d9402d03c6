// Host stand-in: the composite feedback of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.gef.ZoomManager;

/**
 * Shows, updates and removes its feedbacks together.
 */
public class CompositeFeedback implements IFeedback {

    private final List<IFeedback> feedbacks = new ArrayList<IFeedback>();

    private ZoomManager zoomManager = null;

    public void addFeedback(IFeedback feedback) {
        feedbacks.add(feedback);
        feedback.setZoomManager(zoomManager);
    }

    public ZoomManager getZoomManager() {
        return zoomManager;
    }

    public void setZoomManager(ZoomManager zoomManager) {
        this.zoomManager = zoomManager;
        for (IFeedback feedback : feedbacks)
            feedback.setZoomManager(zoomManager);
    }

    public void addToLayer(IFigure layer) {
        for (IFeedback feedback : feedbacks)
            feedback.addToLayer(layer);
    }

    public void removeFromLayer(IFigure layer) {
        for (IFeedback feedback : feedbacks)
            feedback.removeFromLayer(layer);
    }

    public void update() {
        for (IFeedback feedback : feedbacks)
            feedback.update();
    }

}
