/*
 * Area-drawing tool for creating a new map shot rectangle with a crosshair cursor. start attaches
 * a CopyAreaFeedback that reads its bounds live from this tool's current result, and shares
 * buttons and the size label with the main map shot tool. Each updateArea refreshes that feedback,
 * mouse-up lays out the buttons, and end detaches it. Control then returns to the main map shot
 * tool.
 */
package org.fenbevo.ui.internal.mapshot;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.service.IFeedbackService;
import org.fenbevo.gef.service.IRectangleProvider;
import org.fenbevo.gef.tool.AreaCreateTool;

public class MapShotAreaCreateTool extends AreaCreateTool {

    private CopyAreaFeedback feedback;

    private IFeedbackService feedbackService;

    public MapShotAreaCreateTool() {
        setContextId("org.fenbevo.ui.context.mapShot"); //$NON-NLS-1$
    }

    @Override
    protected void start() {
        super.start();
        feedbackService = (IFeedbackService) getTargetViewer().getService(
                IFeedbackService.class);
        if (feedbackService != null) {
            // The storage comes from the MapShotTool registered under this id, so the buttons and
            // label it holds persist after this tool ends.
            MapShotTemporaryStorage temporaryStorage = ((MapShotTool) getDomain()
                    .getTool("org.fenbevo.ui.tool.mapShot")).getTemporaryStorage(); //$NON-NLS-1$
            feedback = new CopyAreaFeedback(temporaryStorage);
            feedback.setBoundsProvider(new IRectangleProvider() {
                @Override
                public Rectangle getRectangle() {
                    // Read on every call, so the feedback follows the drag without resetting its
                    // provider.
                    return MapShotAreaCreateTool.this.getResult();
                }
            });
            feedbackService.addFeedback(feedback);
        }
    }

    @Override
    protected void end() {
        // Without a feedback service nothing was added, so there is nothing to remove. Both fields
        // are cleared so the next start begins fresh.
        if (feedbackService != null) {
            if (feedback != null) {
                feedbackService.removeFeedback(feedback);
            }
            feedback = null;
            feedbackService = null;
        }
    }

    public CopyAreaFeedback getFeedback() {
        return feedback;
    }

    @Override
    protected void updateArea(Rectangle area, Point currentPos) {
        super.updateArea(area, currentPos);
        if (feedback != null) {
            feedback.update();
        }
    }

    @Override
    protected boolean handleMouseUp(MouseEvent me) {
        if (feedback != null)
            feedback.updateButtons();
        return super.handleMouseUp(me);
    }

    @Override
    public Cursor getCurrentCursor(Point pos, IPart host) {
        return Cursors.CROSS;
    }

    @Override
    protected void changeToNextTool() {
        changeActiveTool("org.fenbevo.ui.tool.mapShot"); //$NON-NLS-1$
    }
}
