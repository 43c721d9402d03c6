// Host stand-in: the feedback service of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Layer;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.IGraphicalViewer;

/**
 * Puts the feedbacks into the viewer's feedback layer (GEF.LAYER_FEEDBACK), scaled by the viewer's
 * zoom; deactivating the service takes them out.
 */
public class FeedbackService extends GraphicalViewerService implements IFeedbackService {

    private final List<IFeedback> feedbacks = new ArrayList<IFeedback>();

    public FeedbackService(IGraphicalViewer viewer) {
        super(viewer);
    }

    public void addFeedback(IFeedback feedback) {
        Layer layer = getViewer().getLayer(GEF.LAYER_FEEDBACK);
        if (feedback == null || layer == null || feedbacks.contains(feedback))
            return;
        feedbacks.add(feedback);
        feedback.setZoomManager(getViewer().getZoomManager());
        feedback.addToLayer(layer);
        feedback.update();
    }

    public void removeFeedback(IFeedback feedback) {
        if (feedbacks.remove(feedback))
            feedback.removeFromLayer(getViewer().getLayer(GEF.LAYER_FEEDBACK));
    }

    @Override
    protected void deactivate() {
        for (IFeedback feedback : new ArrayList<IFeedback>(feedbacks))
            removeFeedback(feedback);
    }

}
