/*
 * Lets the user create a task bar that has no offset yet by dragging horizontally across its row.
 * findTracker and findCursor share one check: the host figure is visible, the pointer is within
 * the bar's vertical band, and the bar is uncreated. A tracker is created lazily and reused. It
 * records the starting x, the figure's offset and length, and the bar dates. On each move it turns
 * the dragged pixel span into dates through the timeline and pushes them to the bar and figure. At
 * the end it builds one compound command that sets the task's start date and duration.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.Calendar;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.gefext.AbstractDragTracker;
import org.fenbevo.ui.gantt2.gefext.AbstractFeedback;
import org.fenbevo.ui.gantt2.gefext.ITracker;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.DurationInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

public class TaskBarCreateFeedback extends AbstractFeedback {

    /**
     * These status keys are shared by captureInitialStatus, updateStatus, applyStatus and
     * getCommand, so all four must use the same names.
     */
    private static final String LOCATION = "location"; //$NON-NLS-1$

    private static final String OFFSET = "offset"; //$NON-NLS-1$

    private static final String LENGTH = "length"; //$NON-NLS-1$

    private static final String START_DATE = "startDate"; //$NON-NLS-1$

    private static final String END_DATE = "endDate"; //$NON-NLS-1$

    private class TaskBarCreateTracker extends AbstractDragTracker {

        public Cursor getCurrentCursor(Point pos, IPart host) {
            // While dragging the cursor is a horizontal resize arrow, whereas findCursor shows a
            // cross before the drag starts.
            return Cursors.SIZEWE;
        }

        private TaskBarFigure getBarFigure() {
            return (TaskBarFigure) TaskBarCreateFeedback.this.getHost()
                    .getBarFigure();
        }

        /**
         * @see org.fenbevo.ui.gantt2.gefext.AbstractDragTracker#applyStatus(org.fenbevo.ui.gantt2.gefext.AbstractDragTracker.Status)
         */
        protected void applyStatus(Status status) {
            TaskBar bar = TaskBarCreateFeedback.this.getHost().getTaskBar();
            bar.setStartDate((DateInfo) status.get(START_DATE));
            bar.setEndDate((DateInfo) status.get(END_DATE));
            TaskBarFigure figure = getBarFigure();
            // OFFSET is null while the bar is uncreated, so the figure stays hidden and no tooltip
            // is requested until a drag gives it an offset.
            figure.setOffset((Integer) status.get(OFFSET));
            // Length falls back to 1 pixel when the status holds none.
            figure.setLength(status.getInteger(LENGTH, 1));
            figure.setVisible(figure.hasOffset());
            if (figure.isVisible())
                TaskBarCreateFeedback.this.getHost().addTooltipRequester(this);
            else
                TaskBarCreateFeedback.this.getHost()
                        .removeTooltipRequester(this);
        }

        /**
         * @see org.fenbevo.ui.gantt2.gefext.AbstractDragTracker#captureInitialStatus(org.fenbevo.gef.event.MouseEvent,
         *      org.fenbevo.ui.gantt2.gefext.AbstractDragTracker.Status)
         */
        protected boolean captureInitialStatus(MouseEvent me, Status status) {
            status.set(LOCATION, me.cursorLocation.x);
            TaskBarFigure figure = getBarFigure();
            // A missing offset is stored as null so that restoring this status hides the figure
            // again.
            status.set(OFFSET, figure.hasOffset() ? Integer
                    .valueOf(figure.getOffset()) : null);
            status.set(LENGTH, Integer.valueOf(figure.getLength()));
            TaskBar bar = TaskBarCreateFeedback.this.getHost().getTaskBar();
            status.set(START_DATE, bar.getStartDate());
            status.set(END_DATE, bar.getEndDate());
            return true;
        }

        /**
         * @see org.fenbevo.ui.gantt2.gefext.AbstractDragTracker#getCommand(org.fenbevo.ui.gantt2.gefext.AbstractDragTracker.Status,
         *      org.fenbevo.ui.gantt2.gefext.AbstractDragTracker.Status)
         */
        protected Command getCommand(Status initStatus, Status status) {
            DateInfo startDate = (DateInfo) status.get(START_DATE);
            DateInfo endDate = (DateInfo) status.get(END_DATE);
            // Both dates null means nothing to change, so no command is produced.
            if (startDate == null && endDate == null)
                return null;

            ITopic task = TaskBarCreateFeedback.this.getHost().getTask();

            // The start date and the duration derived from the start and end dates are combined
            // under one label, so they apply together.
            Command c1 = TaskInfoUtils
                    .createChangeStartDateCommand(task, startDate);

            DurationInfo duration = DurationInfo.calcDuration(startDate,
                    endDate);
            Command c2 = TaskInfoUtils.createChangeDurationCommand(task,
                    duration);

            return new CompoundCommand(GanttMessages.Command_ChangeDates,
                    new Command[] { c1, c2 });
        }

        /**
         * @see org.fenbevo.ui.gantt2.gefext.AbstractDragTracker#updateStatus(org.fenbevo.gef.event.MouseEvent,
         *      org.fenbevo.ui.gantt2.gefext.AbstractDragTracker.Status,
         *      org.fenbevo.ui.gantt2.gefext.AbstractDragTracker.Status)
         */
        protected boolean updateStatus(MouseEvent me, Status initStatus,
                Status status) {
            int currentLocation = me.cursorLocation.x;
            int initLocation = initStatus.getInteger(LOCATION, currentLocation);
            // With no horizontal movement the captured status is copied back unchanged, restoring
            // the bar's original dates and figure.
            if (currentLocation == initLocation) {
                status.putAll(initStatus);
            } else {
                // Ordering the two positions makes a leftward drag equal to a rightward one, e.g.
                // start x 120 and current x 40 give start 40, end 120.
                int start = Math.min(currentLocation, initLocation);
                int end = Math.max(currentLocation, initLocation);

                TimelineModel timeline = TaskBarCreateFeedback.this.getHost()
                        .getTimelineModel();
                Calendar originDate = timeline.getOriginDate();
                long startOffsetMillis = timeline.getMillisFromPixels(start);
                long endOffsetMillis = timeline.getMillisFromPixels(end);
                // At or above this precision the dates are marked all-day and truncated to
                // midnight.
                boolean allDay = timeline.getPrecision() >= 3323.0;

                DateInfo startDate = getAdded(originDate, startOffsetMillis,
                        allDay);
                DateInfo endDate = getAdded(originDate, endOffsetMillis,
                        allDay);
                status.set(START_DATE, startDate);
                status.set(END_DATE, endDate);

                // Offset and length are recomputed from the resulting dates, not the raw pixels,
                // so the bar snaps to truncated all-day dates.
                status.set(OFFSET, Integer
                        .valueOf(timeline.getPixelsFromMillis(startDate.date
                                .getTimeInMillis()
                                - originDate.getTimeInMillis())));
                status.set(LENGTH, Integer
                        .valueOf(timeline.getPixelsFromMillis(endDate.date
                                .getTimeInMillis()
                                - startDate.date.getTimeInMillis())));
            }
            return true;
        }

        private DateInfo getAdded(Calendar origin, long delta, boolean allDay) {
            DateInfo date = new DateInfo();
            // The date is the origin plus the pixel-derived delta; for all-day dates the time is
            // then cleared to 0:00:00.
            date.date.setTimeInMillis(origin.getTimeInMillis() + delta);
            date.allDay = allDay;
            if (allDay) {
                date.setTime(0, 0, 0);
            }
            return date;
        }

    }

    /**
     * Created on the first qualifying findTracker call and reused afterwards.
     */
    private ITracker createTracker;

    /**
     * @see org.fenbevo.ui.gantt2.gefext.AbstractFeedback#getHost()
     */
    public TaskBarPart getHost() {
        return (TaskBarPart) super.getHost();
    }

    protected IFigure getMainFigure() {
        return getHost().getBarFigure();
    }

    /**
     * @see org.fenbevo.ui.gantt2.gefext.AbstractFeedback#findTracker(org.eclipse.draw2d.geometry.Point)
     */
    public ITracker findTracker(Point point) {
        // Outside the creation zone the superclass decides which tracker applies.
        if (shouldActivateTracker(point)) {
            if (createTracker == null)
                createTracker = new TaskBarCreateTracker();
            return createTracker;
        }
        return super.findTracker(point);
    }

    /**
     * @see org.fenbevo.ui.gantt2.gefext.AbstractFeedback#findCursor(org.eclipse.draw2d.geometry.Point)
     */
    public Cursor findCursor(Point point) {
        if (shouldActivateTracker(point))
            return Cursors.CROSS;
        return super.findCursor(point);
    }

    private boolean shouldActivateTracker(Point point) {
        if (isHostFigureVisible()) {
            if (isTrackerLocation(point) && isTaskBarUncreated())
                return true;
            return false;
        }
        return false;
    }

    private boolean isTrackerLocation(Point point) {
        IFigure figure = getMainFigure();
        Rectangle r = figure.getBounds();
        // A 2-pixel margin widens the hit band, e.g. bounds y=50 and height 10 accept y from 48
        // through 61.
        if (point.y >= r.y - 2 && point.y < r.y + r.height + 2)
            return true;
        return false;
    }

    private boolean isTaskBarUncreated() {
        IFigure figure = getMainFigure();
        // Figures that do not implement IHasOffset never count as uncreated, so they never start
        // creation.
        if (figure instanceof IHasOffset && !((IHasOffset) figure).hasOffset())
            return true;
        return false;
    }

    private boolean isHostFigureVisible() {
        // Hosts without this interface are treated as visible.
        if (getHost() instanceof IHostFigureProvider) {
            return ((IHostFigureProvider) getHost()).isHostFigureVisible();
        }
        return true;
    }

}
