package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;

/**
 * A part with feedbacks: it finds the tracker for a gesture and shows feedback for requests.
 */
public interface IEditPart extends IPart {

    ITracker findTracker(Point cursorLocation);

    void update(Object property);

    void showTargetFeedback(Request request);

    void hideTargetFeedback(Request request);

    void showSourceFeedback(Request request);

    void hideSourceFeedback(Request request);

}
