/*
 * Selection feedback for a task bar that is drawn around the bar figure instead of the whole host
 * figure. On activation it adds a target-selection figure to the feedback layer. That figure is
 * turned on and off for "connect" requests, whether the bar is the source or the target. All other
 * request types go to the superclass.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.Request;
import org.fenbevo.ui.gantt2.gefext.IBlankSpaceFigure;

public class TaskBarSelectionFeedback extends BackgroundSelectionFeedback {

    private TargetSelectionFeedbackFigure targetSelection;

    @Override
    protected IFigure getHostFigure() {
        // The host must be a TaskBarPart.
        return ((TaskBarPart) super.getHost()).getBarFigure();
    }

    @Override
    public void activate() {
        super.activate();
        // The figure is registered right after super.activate and becomes visible only through
        // activateHandles. The lines after this cast the superclass's preselection and selection
        // figures to IBlankSpaceFigure, so those figures must implement it.
        registerHandle(
                targetSelection = new TargetSelectionFeedbackFigure(
                        getHostFigure()),
                GEF.LAYER_FEEDBACK);

        ((IBlankSpaceFigure) preselection).setSpace(2);
        ((IBlankSpaceFigure) selection).setSpace(2);
    }

    @Override
    public void showTargetFeedback(Request request) {
        String type = request.getType();
        // The same figure is used for connect feedback as target here and as source below.
        if ("connect".equals(type)) { //$NON-NLS-1$
            activateHandles(targetSelection);
        } else {
            super.showTargetFeedback(request);
        }
    }

    @Override
    public void hideTargetFeedback(Request request) {
        String type = request.getType();
        if ("connect".equals(type)) { //$NON-NLS-1$
            deactivateHandles(targetSelection);
        } else {
            super.hideTargetFeedback(request);
        }
    }

    @Override
    public void showSourceFeedback(Request request) {
        String type = request.getType();
        if ("connect".equals(type)) { //$NON-NLS-1$
            activateHandles(targetSelection);
        } else {
            super.showSourceFeedback(request);
        }
    }

    @Override
    public void hideSourceFeedback(Request request) {
        String type = request.getType();
        if ("connect".equals(type)) { //$NON-NLS-1$
            deactivateHandles(targetSelection);
        } else {
            super.hideSourceFeedback(request);
        }
    }

}
