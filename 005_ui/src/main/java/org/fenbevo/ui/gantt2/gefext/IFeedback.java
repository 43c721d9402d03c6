package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IGraphicalEditPart;

/**
 * Extra figures and gestures that a part shows while it is active: hit tests, trackers, cursors
 * and tooltips.
 */
public interface IFeedback {

    void activate();

    void deactivate();

    boolean containsPoint(Point point);

    ITracker findTracker(Point point);

    IGraphicalEditPart getHost();

    void setHost(IGraphicalEditPart host);

    void update(Object hint);

    void showTargetFeedback(Request request);

    void hideTargetFeedback(Request request);

    void showSourceFeedback(Request request);

    void hideSourceFeedback(Request request);

    Cursor findCursor(Point point);

    IFigure findTooltip(Point point);

}
