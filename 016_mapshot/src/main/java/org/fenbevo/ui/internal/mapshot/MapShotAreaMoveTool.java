/*
 * Dragging tool that moves an existing map shot rectangle. When activated from MapShotTool it
 * takes that tool's copy area and feedback, and snapshots the starting rectangle. Each drag
 * changes the returned Rectangle in place to the snapshot shifted by the total displacement, then
 * updates the feedback in moving mode so the buttons follow. start and end do nothing, and the
 * tool returns to the main map shot tool when done.
 */
package org.fenbevo.ui.internal.mapshot;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.service.IFeedback;
import org.fenbevo.gef.tool.DraggingTool;
import org.fenbevo.gef.tool.ITool;

public class MapShotAreaMoveTool extends DraggingTool {

    private Rectangle initArea;

    private Rectangle copyArea;

    private IFeedback copyAreaFeedback;

    public MapShotAreaMoveTool() {
        setContextId("org.fenbevo.ui.context.mapShot"); //$NON-NLS-1$
    }

    @Override
    protected void onActivated(ITool prevTool) {
        if (prevTool instanceof MapShotTool) {
            copyArea = ((MapShotTool) prevTool).getCopyArea();
            // Offsets are applied to this snapshot, not added up. Starting at (10,10),
            // displacements (5,3) then (8,4) give (15,13) then (18,14).
            initArea = copyArea.getCopy();
            copyAreaFeedback = ((MapShotTool) prevTool).getFeedback();
        }
        super.onActivated(prevTool);
    }

    @Override
    protected void start() {
    }

    @Override
    protected void end() {
    }

    @Override
    protected void onDragging(Point cursorPosition, MouseDragEvent me) {
        if (copyArea != null) {
            Dimension offset = me.getDisplacement();
            copyArea.setBounds(initArea.getTranslated(offset.width,
                    offset.height));
            // Moving is true only for this one update, so only drags make update reposition the
            // buttons.
            if (copyAreaFeedback != null
                    && copyAreaFeedback instanceof CopyAreaFeedback) {
                ((CopyAreaFeedback) copyAreaFeedback).setMoving(true);
                copyAreaFeedback.update();
                ((CopyAreaFeedback) copyAreaFeedback).setMoving(false);
            }
        }
    }

    @Override
    protected void changeToNextTool() {
        changeActiveTool("org.fenbevo.ui.tool.mapShot"); //$NON-NLS-1$
    }
}
