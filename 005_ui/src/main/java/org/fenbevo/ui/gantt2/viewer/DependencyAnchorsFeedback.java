/*
 * Shows circular handles on both ends of a preselected dependency line and lets the user drag
 * either end onto another task bar. The handles sit at the first and last points of the host's
 * outline path. Pressing one returns a single reused MoveDependencyTracker. The tracker saves the
 * line's style, anchor, orientation and the viewer's search condition, restyles the line as a
 * preview, and on each move attaches the dragged end to a task bar or to a figure under the
 * cursor. A drop over a bar builds a command that rewrites the dependency, and restoreStatus puts
 * back what was saved.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.draw2d.ChopBoxAnchor;
import org.fenbevo.gef.draw2d.IAnchor;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.gefext.AbstractDragTracker;
import org.fenbevo.ui.gantt2.gefext.HandleFigure;
import org.fenbevo.ui.gantt2.gefext.IEditPart;
import org.fenbevo.ui.gantt2.gefext.IPathShape;
import org.fenbevo.ui.gantt2.gefext.ITracker;
import org.fenbevo.ui.gantt2.gefext.PathDescriptor;
import org.fenbevo.ui.gantt2.gefext.SelectionFeedback;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;
import org.fenbevo.ui.mindmap.IConnectionPart;

public class DependencyAnchorsFeedback extends SelectionFeedback {

    /**
     * Type codes that tell an AnchorFigure whether it sits on the first (SOURCE) or the last
     * (TARGET) point of the host path.
     */
    private static final int SOURCE = 1;

    private static final int TARGET = 2;

    /**
     * Half the handle circle's size in pixels; the handle bounds are 2 * RADIUS + 2 = 12 pixels
     * square.
     */
    private static final int RADIUS = 5;

    /**
     * Keys into the tracker's Status maps. The initial status keeps the values from the press, and
     * the current status holds those of the latest mouse move.
     */
    private static final String LOCATION = "location"; //$NON-NLS-1$

    private static final String ANCHOR = "anchor"; //$NON-NLS-1$

    private static final String CHANGING_SOURCE = "changingSource"; //$NON-NLS-1$

    private static final String DUMMY_TARGET = "dummyTarget"; //$NON-NLS-1$

    private static final String DUMMY_ANCHOR = "dummyAnchor"; //$NON-NLS-1$

    private static final String TARGET_PART = "targetPart"; //$NON-NLS-1$

    private static final String ORIENTATION = "orientation"; //$NON-NLS-1$

    private static final String SEARCH_CONDITION = "searchCondition"; //$NON-NLS-1$

    private static final String LINE_COLOR = "lineColor"; //$NON-NLS-1$

    private static final String LINE_WIDTH = "lineWidth"; //$NON-NLS-1$

    private static final String LINE_ALPHA = "lineAlpha"; //$NON-NLS-1$

    private static final String REQUEST = "request"; //$NON-NLS-1$

    private AnchorFigure sourceHandle;

    private AnchorFigure targetHandle;

    /**
     * Handle drawn as a filled, outlined circle at one end of the host dependency line. Its
     * position is recomputed from the host's outline path each time bounds are calculated.
     */
    private class AnchorFigure extends HandleFigure {

        private int type;

        private PrecisionPoint reference;

        public AnchorFigure(IFigure host, int type) {
            setHost(host);
            this.type = type;
            setBackgroundColor(Colors.moveHandleBackground());
            setForegroundColor(Colors.moveHandleBorder());
        }

        /**
         * Places the handle around the path end chosen by type and keeps that point for painting.
         * For example, an end at (100.7, 40.2) truncates to (100, 40) and gives bounds (95, 35,
         * 12, 12).
         */
        protected void calculateBounds(Rectangle source, Rectangle target) {
            PathDescriptor path = ((IPathShape) getHost()).getOutlinePath();
            if (type == SOURCE) {
                reference = path.getFirstPoint();
            } else {
                reference = path.getLastPoint();
            }
            target.x = (int) reference.x - RADIUS;
            target.y = (int) reference.y - RADIUS;
            target.width = RADIUS * 2 + 2;
            target.height = RADIUS * 2 + 2;
        }

        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);
            // reference is set only in calculateBounds, so until then nothing beyond the
            // superclass painting is drawn.
            if (reference != null) {
                // The circle starts one pixel inside the bounds: for reference (100, 40) it fills
                // a 10 by 10 oval at (96, 36) and outlines a 9 by 9 oval from the same corner.
                int x = (int) reference.x - RADIUS + 1;
                int y = (int) reference.y - RADIUS + 1;
                graphics.fillOval(x, y, RADIUS * 2, RADIUS * 2);
                graphics.drawOval(x, y, RADIUS * 2 - 1, RADIUS * 2 - 1);
            }
        }

    }

    /**
     * Restricts the parts the viewer reports during a drag to task bars other than the excluded
     * node. The excluded node is the end of the dependency that stays fixed.
     */
    private static class DependencyAnchorPartSearchCondition
            implements
                IViewer.IPartSearchCondition {

        private IPart exclude;

        public DependencyAnchorPartSearchCondition(IPart exclude) {
            this.exclude = exclude;
        }

        public boolean evaluate(IPart part) {
            return part != exclude && part instanceof TaskBarPart;
        }

    }

    /**
     * Drag tracker that moves one end of the dependency. Which end it moves is decided at press
     * time by whether the press hit the source handle.
     */
    private class MoveDependencyTracker extends AbstractDragTracker {

        /**
         * Applies a status to the live figure. It moves the cursor-following dummy figure, changes
         * the dragged end's orientation only when one was found, and sets the dragged end's
         * anchor, which is either a task bar anchor or the dummy anchor.
         */
        protected void applyStatus(Status status) {
            ((IFigure) status.get(DUMMY_TARGET))
                    .setLocation((Point) status.get(LOCATION));
            DependencyFigure connection = (DependencyFigure) getHost()
                    .getFigure();
            boolean changingSource = status.getBoolean(CHANGING_SOURCE, true);
            int orientation = status.getInteger(ORIENTATION,
                    PositionConstants.NONE);
            if (orientation != PositionConstants.NONE) {
                if (changingSource) {
                    connection.setSourceOrientation(orientation);
                } else {
                    connection.setTargetOrientation(orientation);
                }
            }
            IAnchor anchor = (IAnchor) status.get(ANCHOR);
            if (changingSource) {
                connection.setSourceAnchor(anchor);
            } else {
                connection.setTargetAnchor(anchor);
            }
        }

        /**
         * Undoes the preview. It reinstates the viewer's search condition and the line's width,
         * colour and alpha from the initial status. It then hides the feedback shown on the fixed
         * end at press time and any feedback left on the last hovered task bar.
         */
        protected void restoreStatus(Status initStatus) {
            super.restoreStatus(initStatus);
            getHost().getSite().getViewer().setPartSearchCondition(
                    (IViewer.IPartSearchCondition) initStatus
                            .get(SEARCH_CONDITION));
            DependencyFigure connection = (DependencyFigure) getHost()
                    .getFigure();
            connection.setLineWidth(initStatus.getInteger(LINE_WIDTH, 1));
            connection.setForegroundColor((Color) initStatus.get(LINE_COLOR));
            connection.setAlpha((Integer) initStatus.get(LINE_ALPHA));

            boolean changingSource = initStatus.getBoolean(CHANGING_SOURCE,
                    true);
            Request request = (Request) initStatus.get(REQUEST);
            Status status = getCurrentStatus();
            // A null current status means there is no hovered-bar feedback to hide, so the target
            // and request are read only when a status exists.
            IPart targetPart = status == null ? null
                    : (IPart) status.get(TARGET_PART);
            Request request2 = status == null ? null
                    : (Request) status.get(REQUEST);
            if (changingSource) {
                ((IEditPart) ((IConnectionPart) getHost()).getTargetNode())
                        .hideTargetFeedback(request);
                if (targetPart != null && request2 != null) {
                    ((IEditPart) targetPart).hideSourceFeedback(request2);
                }
            } else {
                ((IEditPart) ((IConnectionPart) getHost()).getSourceNode())
                        .hideSourceFeedback(request);
                if (targetPart != null && request2 != null) {
                    ((IEditPart) targetPart).hideTargetFeedback(request2);
                }
            }
        }

        /**
         * Records what restoreStatus and getCommand need later and restyles the line as a preview.
         * It also creates a zero-size figure at the cursor with a chop-box anchor, which the
         * dragged end follows while no task bar is under the cursor.
         */
        protected boolean captureInitialStatus(MouseEvent me, Status status) {
            Point cursorLocation = me.cursorLocation;
            status.set(LOCATION, new Point(cursorLocation));

            // A press that is not over the source handle drags the target end.
            boolean changingSource = isOverHandle(cursorLocation, sourceHandle);
            status.set(CHANGING_SOURCE, changingSource);

            DependencyFigure connection = (DependencyFigure) getHost()
                    .getFigure();
            status.set(LINE_COLOR, connection.getForegroundColor());
            status.set(LINE_WIDTH, connection.getLineWidth());
            status.set(LINE_ALPHA, connection.getAlpha());

            status.set(ORIENTATION, changingSource
                    ? connection.getSourceOrientation()
                    : connection.getTargetOrientation());
            status.set(ANCHOR, changingSource ? connection.getSourceAnchor()
                    : connection.getTargetAnchor());

            // Preview style: a 2-pixel line at alpha 170 in the dummy dependency colour. The
            // original values were saved just above so restoreStatus can put them back.
            connection.setForegroundColor(Colors.dummyDependency());
            connection.setLineWidth(2);
            connection.setAlpha(170);

            IFigure dummyTarget = new Figure();
            dummyTarget.setPreferredSize(new Dimension());
            dummyTarget.setSize(dummyTarget.getPreferredSize());
            dummyTarget.setLocation(cursorLocation);
            status.set(DUMMY_TARGET, dummyTarget);
            IAnchor dummyAnchor = new ChopBoxAnchor(dummyTarget);
            status.set(DUMMY_ANCHOR, dummyAnchor);

            status.set(TARGET_PART, null);
            Request request = new Request("connect"); //$NON-NLS-1$
            request.setDomain(getEditDomain());
            request.setViewer(getHost().getSite().getViewer());
            request.setParameter("position", new Point(cursorLocation)); //$NON-NLS-1$
            request.setParameter("source", getHost()); //$NON-NLS-1$
            request.setParameter("sourceOrientation", //$NON-NLS-1$
                    connection.getSourceOrientation());
            request.setParameter("targetOrientation", //$NON-NLS-1$
                    connection.getTargetOrientation());
            // Feedback goes on the end that stays fixed: the target node when the source is
            // dragged, and the source node otherwise.
            if (changingSource) {
                ((IEditPart) ((IConnectionPart) getHost()).getTargetNode())
                        .showTargetFeedback(request);
            } else {
                ((IEditPart) ((IConnectionPart) getHost()).getSourceNode())
                        .showSourceFeedback(request);
            }
            status.set(REQUEST, request);

            // The previous condition is stored so restoreStatus can reinstate it. The new
            // condition keeps the fixed end's node, and every part that is not a task bar, from
            // being found under the cursor.
            IViewer viewer = getHost().getSite().getViewer();
            status.set(SEARCH_CONDITION, viewer.getPartSearchCondition());
            IConnectionPart start = (IConnectionPart) getHost();
            viewer.setPartSearchCondition(
                    new DependencyAnchorPartSearchCondition(changingSource
                            ? start.getTargetNode()
                            : start.getSourceNode()));
            return true;
        }

        /**
         * Builds the model change for a drop. It returns null when no task bar was hovered, when
         * the drop keeps a current node with the original orientation, or when the new link fails
         * the conflict check.
         */
        protected Command getCommand(Status initStatus, Status status) {
            TaskBarPart target = (TaskBarPart) status.get(TARGET_PART);
            if (target == null)
                return null;
            boolean changingSource = initStatus.getBoolean(CHANGING_SOURCE,
                    true);
            int newOrientation = status.getInteger(ORIENTATION,
                    PositionConstants.WEST);
            Dependency dependency = (Dependency) getHost().getModel();
            IConnectionPart connectionPart = (IConnectionPart) getHost();
            // A drop on either current node with the original orientation changes nothing, so no
            // command is made. Orientation falls back to WEST in both statuses when none is
            // stored.
            if ((target == connectionPart.getSourceNode()
                    || target == connectionPart.getTargetNode())
                    && newOrientation == initStatus.getInteger(ORIENTATION,
                            PositionConstants.WEST)) {
                return null;
            }

            // Dragging the source replaces the predecessor with the dropped bar's task; dragging
            // the target replaces the successor.
            ITopic successor = changingSource ? dependency.getSuccessor()
                    : target.getTask();
            ITopic predecessor = changingSource ? target.getTask()
                    : dependency.getPredecessor();
            if (!passesDependencyConflictCheck(successor, predecessor)) {
                return null;
            }

            DependencyFigure figure = (DependencyFigure) getHost().getFigure();
            // Only the dragged end takes the new orientation; the other end keeps the orientation
            // the figure currently shows.
            int sourceOrientation = changingSource ? newOrientation
                    : figure.getSourceOrientation();
            int targetOrientation = changingSource
                    ? figure.getTargetOrientation()
                    : newOrientation;
            // The type code follows the two edge orientations: an east source with a west target
            // gives FS, an east source with any other target gives FF, a non-east source with a
            // west target gives SS, and otherwise SF. For example, dragging the target onto a west
            // side while the source is east gives FS.
            String type;
            if (sourceOrientation == PositionConstants.EAST) {
                if (targetOrientation == PositionConstants.WEST) {
                    type = "FS"; //$NON-NLS-1$
                } else {
                    type = "FF"; //$NON-NLS-1$
                }
            } else {
                if (targetOrientation == PositionConstants.WEST) {
                    type = "SS"; //$NON-NLS-1$
                } else {
                    type = "SF"; //$NON-NLS-1$
                }
            }

            // A source change edits the existing dependency through one command. A target change
            // is a compound of removing the old dependency and adding a new one for the new
            // successor.
            if (changingSource) {
                return TaskInfoUtils.createChangeDependencyCommand(dependency,
                        predecessor, type);
            } else {
                Command c1 = TaskInfoUtils.createRemoveDependencyCommand(
                        dependency);
                Command c2 = TaskInfoUtils.createAddDependencyCommand(successor,
                        predecessor, type);
                return new CompoundCommand(TaskMessages.Command_ChangeDependency,
                        new Command[] { c1, c2 });
            }
        }

        /**
         * Rejects a link from a task to itself without a message, and a circular link with a
         * warning dialog.
         */
        private boolean passesDependencyConflictCheck(ITopic task,
                ITopic predecessor) {
            if (task == predecessor)
                return false;
            if (TaskInfoUtils.isCircularDependencies(task, predecessor)) {
                alertConflict(
                        GanttMessages.TaskBarDependencyAnchorsFeedback_CircularDependencies_warning);
                return false;
            }
            return true;
        }

        private void alertConflict(String message) {
            MessageDialog.openWarning(getHost().getSite().getShell(),
                    GanttMessages.TaskBarDependencyAnchorsFeedback_InvalidDependencyDialog_windowTitle,
                    message);
        }

        /**
         * Runs on each mouse move. It first hides the feedback on the previously hovered bar, then
         * asks the task bar under the cursor for a connection orientation at the cursor location.
         */
        protected boolean updateStatus(MouseEvent me, Status initStatus,
                Status status) {
            boolean changingSource = status.getBoolean(CHANGING_SOURCE, true);
            Request request = (Request) status.get(REQUEST);
            IPart oldTarget = (IPart) status.get(TARGET_PART);
            if (oldTarget != null && oldTarget instanceof IEditPart) {
                if (request != null) {
                    if (changingSource) {
                        ((IEditPart) oldTarget).hideSourceFeedback(request);
                    } else {
                        ((IEditPart) oldTarget).hideTargetFeedback(request);
                    }
                }
            }

            IPart target = me.target;
            Point cursorLocation = me.cursorLocation;
            Object anchor = status.get(DUMMY_ANCHOR);
            int orientation = target instanceof TaskBarPart
                    ? ((TaskBarPart) target)
                            .getConnectionOrientation(cursorLocation)
                    : PositionConstants.NONE;
            // With no orientation, the end falls back to the dummy anchor and no target or request
            // is kept, so a drop here makes getCommand return null.
            if (orientation == PositionConstants.NONE) {
                target = null;
                request = null;
            } else {
                status.set(ORIENTATION, orientation);
                TaskBarPart taskBarPart = (TaskBarPart) target;
                // Over a bar with an orientation, the dragged end takes the bar's own anchor. A
                // new connect request, carrying the found orientation for the dragged end, drives
                // the bar's feedback.
                anchor = changingSource
                        ? taskBarPart.getSourceAnchor(getHost())
                        : taskBarPart.getTargetAnchor(getHost());
                request = new Request("connect"); //$NON-NLS-1$
                request.setDomain(getEditDomain());
                request.setViewer(getHost().getSite().getViewer());
                request.setPrimaryTarget(target);
                request.setParameter("position", //$NON-NLS-1$
                        new Point(cursorLocation));
                request.setParameter("source", getHost()); //$NON-NLS-1$
                request.setParameter("sourceOrientation", //$NON-NLS-1$
                        changingSource ? orientation
                                : ((DependencyFigure) getHost().getFigure())
                                        .getSourceOrientation());
                request.setParameter("targetOrientation", //$NON-NLS-1$
                        changingSource
                                ? ((DependencyFigure) getHost().getFigure())
                                        .getTargetOrientation()
                                : orientation);
                if (changingSource) {
                    taskBarPart.showSourceFeedback(request);
                } else {
                    taskBarPart.showTargetFeedback(request);
                }
            }
            // TARGET_PART and REQUEST are stored so that the next move and restoreStatus can hide
            // this bar's feedback.
            status.set(LOCATION, new Point(cursorLocation));
            status.set(TARGET_PART, target);
            status.set(ANCHOR, anchor);
            status.set(REQUEST, request);
            return true;
        }

        /**
         * Preselects task bars that have the selectable role as the pointer enters them. Events
         * from other viewers are ignored.
         */
        public boolean handleMouseEntered(MouseEvent me, IViewer viewer) {
            if (viewer != getHost().getSite().getViewer())
                return true;

            if (me.target != null && me.target instanceof TaskBarPart
                    && me.target.hasRole("selectable role")) { //$NON-NLS-1$
                viewer.setPreselected(me.target);
            }
            return true;
        }

        public boolean handleMouseExited(MouseEvent me, IViewer viewer) {
            if (viewer != getHost().getSite().getViewer())
                return true;

            // Clears preselection only when the exited part is the one currently preselected.
            if (me.target != null && me.target == viewer.getPreselectedPart()) {
                viewer.setPreselected(null);
            }
            return true;
        }

        public Cursor getCurrentCursor(Point pos, IPart host) {
            return Cursors.HAND;
        }

    }

    /**
     * Created on the first handle hit and reused for later drags.
     */
    private ITracker moveTracker;

    @Override
    public void activate() {
        super.activate();
        // Both handles are hosted on the dependency figure in the handle layer. They stay inactive
        // until updateHandles finds the host preselected.
        registerHandle(sourceHandle = new AnchorFigure(getHost().getFigure(),
                SOURCE), GEF.LAYER_HANDLE);
        registerHandle(targetHandle = new AnchorFigure(getHost().getFigure(),
                TARGET), GEF.LAYER_HANDLE);
    }

    @Override
    protected void onPreselected() {
        super.onPreselected();
        updateHandles();
    }

    @Override
    protected void onDepreselected() {
        updateHandles();
        super.onDepreselected();
    }

    private boolean isMainFigureAvailable() {
        return getHost().getFigure().isVisible();
    }

    /**
     * Handles are active only while the host is preselected and its figure is visible.
     * Preselection changes and update both call this, so the handles track that state.
     */
    private void updateHandles() {
        if (getHost().getStatus().isPreSelected() && isMainFigureAvailable()) {
            activateHandles(sourceHandle, targetHandle);
        } else {
            deactivateHandles(sourceHandle, targetHandle);
        }
    }

    /**
     * Extends hit testing to the two handles, but only while the line's figure is visible.
     */
    @Override
    public boolean containsPoint(Point point) {
        if (super.containsPoint(point))
            return true;
        if (isMainFigureAvailable()
                && isOverHandle(point, sourceHandle, targetHandle))
            return true;
        return false;
    }

    @Override
    public void update(Object property) {
        super.update(property);
        updateHandles();
    }

    @Override
    public Cursor findCursor(Point point) {
        if (isMainFigureAvailable()
                && isOverHandle(point, sourceHandle, targetHandle)) {
            return Cursors.HAND;
        }
        return super.findCursor(point);
    }

    /**
     * A point over either visible handle gets the move tracker; any other point is left to the
     * superclass.
     */
    @Override
    public ITracker findTracker(Point point) {
        if (isMainFigureAvailable()
                && isOverHandle(point, sourceHandle, targetHandle)) {
            if (moveTracker == null) {
                moveTracker = new MoveDependencyTracker();
            }
            return moveTracker;
        }
        return super.findTracker(point);
    }

}
