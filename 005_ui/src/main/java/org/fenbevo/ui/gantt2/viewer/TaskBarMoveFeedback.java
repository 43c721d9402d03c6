/*
 * Gives a task bar drag handles and a drag tracker so the user can move the whole bar, or either
 * end, to change the task's dates. activate registers a left and a right handle. These are shown
 * only while the bar is preselected, visible and not a checkpoint. findTracker hands out one
 * lazily created tracker when the point is over the bar or a handle. The tracker records the
 * starting state on press and turns cursor movement into a pixel delta with a new offset, length
 * and dates. It previews these on the bar and finally builds a compound command. Tooltip requests
 * are tied to preselection feedback.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.gefext.AbstractDragTracker;
import org.fenbevo.ui.gantt2.gefext.HandleFigure;
import org.fenbevo.ui.gantt2.gefext.ITracker;
import org.fenbevo.ui.gantt2.gefext.SelectionFeedback;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.DurationInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

public class TaskBarMoveFeedback extends SelectionFeedback {

    /**
     * A 5-pixel handle glued to the left or right edge of its host figure at full host height.
     */
    private static class MoveHandleFigure extends HandleFigure {

        private boolean left;

        public MoveHandleFigure(IFigure host, boolean left) {
            this.left = left;
            setHost(host);
            setBackgroundColor(Colors.moveHandleBackground());
            setForegroundColor(Colors.moveHandleBorder());
            setOpaque(false);
        }

        /**
         * For a source at x=100 with width 80, the right handle lands at x=175 and the left at
         * x=100.
         */
        protected void calculateBounds(Rectangle source, Rectangle target) {
            target.width = 5;
            target.y = source.y;
            target.height = source.height;
            if (left) {
                target.x = source.x;
            } else {
                target.x = source.x + source.width - target.width;
            }
        }

        /**
         * Draws a rounded square whose side is the handle's height, anchored at the outer edge. It
         * then draws a vertical line on the inner column: the last column for the left handle, the
         * first for the right.
         */
        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);

            Rectangle b = getBounds();
            Rectangle r = new Rectangle(b);
            if (!left) {
                r.x = r.x + r.width - r.height;
            }
            r.width = r.height;
            graphics.fillRoundRectangle(r, 7, 7);
            graphics.drawRoundRectangle(r.getResized(-1, -1), 7, 7);

            int c;
            if (left) {
                c = b.x + b.width - 1;
            } else {
                c = b.x;
            }
            graphics.drawLine(c, b.y, c, b.y + b.height);
        }

    }

    /**
     * Tracks one drag on the bar. It registers itself as a tooltip requester while active and
     * unregisters before deactivating.
     */
    private class TaskBarMoveTracker extends AbstractDragTracker {

        public void activate() {
            super.activate();
            getHost().addTooltipRequester(this);
        }

        public void deactivate() {
            getHost().removeTooltipRequester(this);
            super.deactivate();
        }

        private TaskBarFigure getBarFigure() {
            return (TaskBarFigure) getHost().getBarFigure();
        }

        /**
         * Shifts the old date by deltaMillis. At all-day precision it keeps the old all-day flag
         * and, if that flag was set, zeroes the time of day; otherwise the result is never
         * all-day.
         */
        private DateInfo createNewDateInfo(DateInfo oldDate, long deltaMillis,
                boolean allDay) {
            DateInfo newDate = new DateInfo();
            newDate.date.setTimeInMillis(
                    oldDate.date.getTimeInMillis() + deltaMillis);
            if (allDay) {
                newDate.allDay = oldDate.allDay;
                if (oldDate.allDay) {
                    newDate.setTime(0, 0, 0);
                }
            } else {
                newDate.allDay = false;
            }
            return newDate;
        }

        public Cursor getCurrentCursor(Point pos, IPart host) {
            Status initStatus = getInitStatus();
            // The hand cursor appears only when both ends move, that is, when the drag began on
            // the bar body; a handle drag shows the resize cursor.
            if (initStatus != null
                    && initStatus.getBoolean(MOVING_START, false)
                    && initStatus.getBoolean(MOVING_END, false))
                return Cursors.HAND;
            return Cursors.SIZEWE;
        }

        protected boolean captureInitialStatus(MouseEvent me,
                Status initStatus) {
            Point cursorLocation = me.cursorLocation;

            initStatus.set(LOCATION, cursorLocation.x);

            TaskBarFigure figure = getBarFigure();
            initStatus.set(OFFSET, figure.getOffset());
            initStatus.set(LENGTH, figure.getLength());

            TaskBar bar = getHost().getTaskBar();
            DateInfo startDate = bar.getStartDate();
            DateInfo endDate = bar.getEndDate();
            initStatus.set(START_DATE, startDate);
            initStatus.set(END_DATE, endDate);

            // A press on the right handle moves only the end, a press on the left handle moves
            // only the start, and a press elsewhere moves both.
            initStatus.set(MOVING_START,
                    !isOverHandle(cursorLocation, rightHandle));
            initStatus.set(MOVING_END,
                    !isOverHandle(cursorLocation, leftHandle));

            return true;
        }

        protected Command getCommand(Status initStatus, Status status) {
            boolean movingStart = initStatus.getBoolean(MOVING_START, false);
            boolean movingEnd = initStatus.getBoolean(MOVING_END, false);
            // Returns no command when nothing moves, when the constrained delta is zero, or when
            // there are no dates to write.
            if (!movingStart && !movingEnd)
                return null;

            int delta = status.getInteger(DELTA, 0);
            if (delta == 0)
                return null;

            DateInfo startDate = (DateInfo) status.get(START_DATE);
            DateInfo endDate = (DateInfo) status.get(END_DATE);
            if (startDate == null && endDate == null)
                return null;
            // The duration is computed from the new start and end, which updateStatus fills from
            // whichever date exists.
            DurationInfo duration = DurationInfo.calcDuration(startDate,
                    endDate);

            ITopic task = getHost().getTask();

            List<Command> commands = new ArrayList<Command>(2);

            TaskInfoUtils.checkDuration(task, false);

            // When the task has both dates, each date whose end was dragged is changed, and a
            // whole-bar move changes both.
            if (TaskInfoUtils.getStartDateInfo(task) != null) {
                if (TaskInfoUtils.getEndDateInfo(task) != null) {
                    if (movingStart && !movingEnd) {
                        commands.add(TaskInfoUtils
                                .createChangeStartDateCommand(task, startDate));
                    } else if (!movingStart && movingEnd) {
                        commands.add(TaskInfoUtils
                                .createChangeEndDateCommand(task, endDate));
                    } else {
                        commands.add(TaskInfoUtils
                                .createChangeStartDateCommand(task, startDate));
                        commands.add(TaskInfoUtils
                                .createChangeEndDateCommand(task, endDate));
                    }
                } else {
                    // With a start but no end, dragging the start changes the start and the
                    // duration, dragging the end changes only the duration, and a whole move
                    // changes only the start.
                    if (movingStart && !movingEnd) {
                        commands.add(TaskInfoUtils
                                .createChangeStartDateCommand(task, startDate));
                        commands.add(TaskInfoUtils
                                .createChangeDurationCommand(task, duration));
                    } else if (!movingStart && movingEnd) {
                        commands.add(TaskInfoUtils
                                .createChangeDurationCommand(task, duration));
                    } else {
                        commands.add(TaskInfoUtils
                                .createChangeStartDateCommand(task, startDate));
                    }
                }
            } else {
                // With an end but no start, the cases mirror the branch above. With neither date,
                // the command list stays empty.
                if (TaskInfoUtils.getEndDateInfo(task) != null) {
                    if (movingStart && !movingEnd) {
                        commands.add(TaskInfoUtils
                                .createChangeDurationCommand(task, duration));
                    } else if (!movingStart && movingEnd) {
                        commands.add(TaskInfoUtils
                                .createChangeDurationCommand(task, duration));
                        commands.add(TaskInfoUtils
                                .createChangeEndDateCommand(task, endDate));
                    } else {
                        commands.add(TaskInfoUtils
                                .createChangeEndDateCommand(task, endDate));
                    }
                }
            }

            return new CompoundCommand(GanttMessages.Command_ChangeDates,
                    commands);
        }

        /**
         * Writes the in-progress dates to the task bar, and the offset and length to the figure,
         * so the drag is previewed before any command runs.
         */
        protected void applyStatus(Status status) {
            TaskBar bar = getHost().getTaskBar();
            bar.setStartDate((DateInfo) status.get(START_DATE));
            bar.setEndDate((DateInfo) status.get(END_DATE));

            TaskBarFigure figure = getBarFigure();
            figure.setOffsetValue(status.getInteger(OFFSET, 0));
            figure.setLength(status.getInteger(LENGTH, 1));
        }

        protected boolean updateStatus(MouseEvent me, Status initStatus,
                Status status) {
            boolean movingStart = initStatus.getBoolean(MOVING_START, false);
            boolean movingEnd = initStatus.getBoolean(MOVING_END, false);
            if (!movingStart && !movingEnd)
                return false;

            int oldLength = initStatus.getInteger(LENGTH, 1);

            // The delta is the cursor's horizontal distance from the press point; a missing
            // LOCATION falls back to the current x, which gives 0.
            int delta = constrainDelta(
                    me.cursorLocation.x
                            - initStatus.getInteger(LOCATION, me.cursorLocation.x),
                    movingStart, movingEnd, oldLength);
            status.set(DELTA, delta);

            // Length changes only when one end moves. For example, with length 50 and a delta of
            // +20, dragging the start gives 30 and dragging the end gives 70.
            if (!movingStart || !movingEnd) {
                status.set(LENGTH, oldLength + (movingStart ? -delta : delta));
            }

            // Moving the start, alone or with the whole bar, shifts the offset by the delta.
            if (movingStart) {
                int oldOffset = initStatus.getInteger(OFFSET, 0);
                status.set(OFFSET, oldOffset + delta);
            }

            DateInfo oldStartDate = (DateInfo) initStatus.get(START_DATE);
            DateInfo oldEndDate = (DateInfo) initStatus.get(END_DATE);
            TimelineModel timeline = getHost().getTimelineModel();
            // Whether new dates may stay all-day is decided by comparing the timeline precision
            // against a fixed threshold.
            boolean allDay = timeline.getPrecision() >= 3323.0;
            if (oldStartDate != null || oldEndDate != null) {
                long deltaMillis = timeline.getMillisFromPixels(delta);
                // A missing start falls back to the end, and vice versa, so a task with only one
                // date still gets both new dates.
                DateInfo start = oldStartDate == null ? oldEndDate
                        : oldStartDate;
                if (movingStart) {
                    status.set(START_DATE,
                            createNewDateInfo(start, deltaMillis, allDay));
                }
                DateInfo end = oldEndDate == null ? oldStartDate : oldEndDate;
                if (movingEnd) {
                    status.set(END_DATE,
                            createNewDateInfo(end, deltaMillis, allDay));
                }
            }
            return true;
        }

        private int constrainDelta(int delta, boolean movingStart,
                boolean movingEnd, int oldLength) {
            // Single-end drags are clamped so the length stays at least 1; with length 50, the
            // start can move at most +49 and the end at least -49. Whole-bar moves are not
            // clamped.
            if (!movingStart || !movingEnd) {
                if (movingStart) {
                    delta = Math.min(delta, oldLength - 1);
                } else if (movingEnd) {
                    delta = Math.max(delta, 1 - oldLength);
                }
            }
            return delta;
        }

    }

    /**
     * Keys into the Status maps shared by captureInitialStatus, updateStatus, applyStatus and
     * getCommand.
     */
    private static final String LOCATION = "location"; //$NON-NLS-1$

    private static final String OFFSET = "offset"; //$NON-NLS-1$

    private static final String LENGTH = "length"; //$NON-NLS-1$

    private static final String START_DATE = "startDate"; //$NON-NLS-1$

    private static final String END_DATE = "endDate"; //$NON-NLS-1$

    private static final String MOVING_START = "movingStart"; //$NON-NLS-1$

    private static final String MOVING_END = "movingEnd"; //$NON-NLS-1$

    private static final String DELTA = "delta"; //$NON-NLS-1$

    /**
     * Created on first need in findTracker and reused for later drags.
     */
    private ITracker moveTracker = null;

    /**
     * Both handles are set in activate and stay null until then.
     */
    private IFigure leftHandle = null;

    private IFigure rightHandle = null;

    public TaskBarPart getHost() {
        return (TaskBarPart) super.getHost();
    }

    protected IFigure getMainFigure() {
        return getHost().getBarFigure();
    }

    public boolean containsPoint(Point point) {
        // A point outside the base hit area still counts when the bar is visible and the point
        // lies over either handle.
        if (!super.containsPoint(point)) {
            if (!isMainFigureAvailable())
                return false;

            if (!isOverHandle(point, leftHandle, rightHandle))
                return false;
        }
        return true;
    }

    public ITracker findTracker(Point point) {
        if (isMainFigureAvailable()) {
            if (getMainFigure().containsPoint(point)
                    || isOverHandle(point, leftHandle, rightHandle)) {
                if (moveTracker == null)
                    moveTracker = new TaskBarMoveTracker();
                return moveTracker;
            }
        }
        return null;

    }

    public Cursor findCursor(Point point) {
        // The resize cursor over a handle takes priority over the hand cursor on the bar body.
        if (isMainFigureAvailable()) {
            if (isOverHandle(point, leftHandle, rightHandle))
                return Cursors.SIZEWE;
            if (getMainFigure().containsPoint(point))
                return Cursors.HAND;
        }
        return super.findCursor(point);
    }

    public void activate() {
        super.activate();

        // Both handles follow the bar figure and sit on the handle layer; updateMoveHandles
        // decides which ones are active.
        leftHandle = registerHandle(new MoveHandleFigure(getMainFigure(), true),
                GEF.LAYER_HANDLE);
        rightHandle = registerHandle(
                new MoveHandleFigure(getMainFigure(), false),
                GEF.LAYER_HANDLE);
    }

    protected void onPreselected() {
        super.onPreselected();
        updateMoveHandles();
    }

    private void updateMoveHandles() {
        // Both handles are hidden when the bar is not preselected, not visible, or a checkpoint.
        // Otherwise the right handle is always shown, and the left handle is hidden on bars under
        // 10 pixels wide, so a bar 8 pixels wide keeps only the right one.
        if (!getHost().getStatus().isPreSelected()
                || !isMainFigureAvailable()
                || getHost().getTaskBar().isCheckpoint()) {
            deactivateHandles(leftHandle, rightHandle);
        } else {
            activateHandles(rightHandle);
            if (getMainFigure().getBounds().width < 10) {
                deactivateHandles(leftHandle);
            } else {
                activateHandles(leftHandle);
            }
        }
    }

    private boolean isMainFigureAvailable() {
        return getMainFigure().isVisible();
    }

    protected void onDepreselected() {
        // The handles are updated from the already-cleared preselection state before the
        // superclass runs.
        updateMoveHandles();
        super.onDepreselected();
    }

    /**
     * Any property update can change visibility, width or checkpoint state, so the handles are
     * re-evaluated each time.
     */
    public void update(Object property) {
        super.update(property);
        updateMoveHandles();
    }

    public void showTargetFeedback(Request request) {
        String type = request.getType();
        // For "select" requests the tooltip follows the pointer, shown over this feedback and
        // removed elsewhere; other request types go to the superclass.
        if ("select".equals(type)) { //$NON-NLS-1$
            if (shouldShowSelectionFeedback(request)) {
                showPreSelectionFeedback();
            } else {
                hidePreSelectionFeedback();
            }
        } else {
            super.showTargetFeedback(request);
        }
    }

    public void hideTargetFeedback(Request request) {
        String type = request.getType();
        if ("select".equals(type)) { //$NON-NLS-1$
            hidePreSelectionFeedback();
        } else {
            super.hideTargetFeedback(request);
        }
    }

    private boolean shouldShowSelectionFeedback(Request request) {
        // A request without a position counts as inside.
        Point point = (Point) request.getParameter("position"); //$NON-NLS-1$
        if (point != null && !containsPoint(point))
            return false;

        return true;
    }

    private void hidePreSelectionFeedback() {
        getHost().removeTooltipRequester(this);
    }

    private void showPreSelectionFeedback() {
        getHost().addTooltipRequester(this);
    }

}
