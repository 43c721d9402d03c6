/*
 * Resize tool for the map shot rectangle. When activated from MapShotTool it records that tool's
 * copy area and feedback and hands them to the FeedbackResizeTool base through getSourceArea and
 * getSourceFeedback. On mouse-up it repositions the buttons before the base handling, and it
 * returns to the main map shot tool afterwards.
 */
package org.fenbevo.ui.internal.mapshot;

import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.service.IFeedback;
import org.fenbevo.gef.tool.ITool;
import org.fenbevo.ui.internal.tools.FeedbackResizeTool;

public class MapShotAreaResizeTool extends FeedbackResizeTool {

    private Rectangle copyArea;

    private IFeedback copyAreaFeedback;

    public MapShotAreaResizeTool() {
        setContextId("org.fenbevo.ui.context.mapShot"); //$NON-NLS-1$
    }

    @Override
    protected void onActivated(ITool prevTool) {
        if (prevTool instanceof MapShotTool) {
            copyArea = ((MapShotTool) prevTool).getCopyArea();
            copyAreaFeedback = ((MapShotTool) prevTool).getFeedback();
        }
        // If the previous tool is not a MapShotTool, the fields keep whatever they held before,
        // which is null on first use.
        super.onActivated(prevTool);
    }

    @Override
    protected Rectangle getSourceArea() {
        return copyArea;
    }

    @Override
    protected IFeedback getSourceFeedback() {
        return copyAreaFeedback;
    }

    @Override
    protected void changeToNextTool() {
        changeActiveTool("org.fenbevo.ui.tool.mapShot"); //$NON-NLS-1$
    }

    @Override
    protected boolean handleMouseUp(MouseEvent me) {
        if (copyAreaFeedback instanceof CopyAreaFeedback)
            ((CopyAreaFeedback) copyAreaFeedback).updateButtons();
        return super.handleMouseUp(me);
    }
}
