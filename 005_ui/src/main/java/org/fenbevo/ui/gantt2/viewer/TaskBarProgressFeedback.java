/*
 * Selection feedback for a task bar's progress figure. Activation registers a round handle on the
 * handle layer at the progress figure's right end, and the handle is shown only while the task is
 * preselected and its bar is visible. The pointer entering the handle adds a tooltip requester to
 * the host part, and leaving removes it.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.GEF;
import org.fenbevo.ui.gantt2.gefext.HandleFigure;
import org.fenbevo.ui.gantt2.gefext.SelectionFeedback;

public class TaskBarProgressFeedback extends SelectionFeedback {

    private class MoveProgressHandle extends HandleFigure {

        public MoveProgressHandle(IFigure host) {
            setHost(host);
            setBackgroundColor(Colors.moveHandleBackground());
            setForegroundColor(Colors.moveHandleBorder());
            setOpaque(false);
        }

        /**
         * An 8 by 8 circle centered on the midpoint of the source's right edge. For example,
         * source x 10, width 50, y 20 and height 12 gives x 56 and y 22.
         */
        protected void calculateBounds(Rectangle source, Rectangle target) {
            int r = 4;
            target.width = target.height = r + r;

            target.x = source.x + source.width - r;
            target.y = source.y + source.height / 2 - r;
        }

        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);
            graphics.fillOval(getBounds());
            // The outline is shrunk by one pixel so it stays inside the handle's bounds.
            graphics.drawOval(getBounds().getResized(-1, -1));
        }

    }

    /**
     * The listener itself is the requester, so each enter and exit pair adds and removes the same
     * object.
     */
    private class HandleToolTipHook extends MouseMotionListener.Stub {
        public void mouseEntered(MouseEvent me) {
            getHost().addTooltipRequester(this);
        }

        public void mouseExited(MouseEvent me) {
            getHost().removeTooltipRequester(this);
        }
    }

    private IFigure moveHandle;

    public TaskBarPart getHost() {
        return (TaskBarPart) super.getHost();
    }

    protected IFigure getMainFigure() {
        return getHost().getProgressFigure();
    }

    @Override
    public void activate() {
        super.activate();

        this.moveHandle = registerHandle(new MoveProgressHandle(
                getMainFigure()), GEF.LAYER_HANDLE);
        moveHandle.addMouseMotionListener(new HandleToolTipHook());

    }

    @Override
    public void deactivate() {
        unregisterHandle(moveHandle);
        super.deactivate();
    }

    @Override
    protected void onPreselected() {
        super.onPreselected();
        // Handles are shown only while the host's bar figure is visible.
        if (isMainFigureAvailable()) {
            activateHandles(this.moveHandle);
        }

    }

    @Override
    protected void onDepreselected() {
        deactivateHandles(moveHandle);
        super.onDepreselected();
    }

    private boolean isMainFigureAvailable() {
        return getHost().getBarFigure().isVisible();
    }
}
