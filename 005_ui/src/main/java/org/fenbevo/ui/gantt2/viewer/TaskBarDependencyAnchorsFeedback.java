/*
 * Adds two anchor handles, a west (start) one and an east (finish) one, beside a task bar's bar
 * figure, and shows them while the bar is preselected. A press on either handle starts a drag
 * tracker. The tracker draws a translucent preview dependency from this bar to the cursor and
 * snaps it to the anchor of any other task bar under the pointer. On release it builds an
 * add-dependency command whose type comes from the source and target sides. The tracker tells the
 * source and target parts which anchor to highlight through "connect" requests. While this bar is
 * the drag source, the showingSourceFeedback flag keeps its handles visible. activate must run
 * before any other method, because it creates the handle figures that the rest of the code uses
 * without null checks.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.Iterator;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.draw2d.ChopBoxAnchor;
import org.fenbevo.gef.draw2d.IAnchor;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.gefext.AbstractDragTracker;
import org.fenbevo.ui.gantt2.gefext.HandleFigure;
import org.fenbevo.ui.gantt2.gefext.IBoundingPathProvider;
import org.fenbevo.ui.gantt2.gefext.IConnectionRouter;
import org.fenbevo.ui.gantt2.gefext.IEditPart;
import org.fenbevo.ui.gantt2.gefext.ITracker;
import org.fenbevo.ui.gantt2.gefext.PathDescriptor;
import org.fenbevo.ui.gantt2.gefext.SelectionFeedback;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

public class TaskBarDependencyAnchorsFeedback extends SelectionFeedback {

    /**
     * Handle drawn as a 22-pixel-wide strip beside the host bar: a small circle joined to the bar
     * edge by a horizontal line, with a separate fill and outline path.
     */
    private static class TaskBarAnchorFigure extends HandleFigure
            implements IBoundingPathProvider {

        /**
         * PositionConstants.WEST puts the handle left of the bar; any other value puts it on the
         * right.
         */
        private int orientation;

        /**
         * Stays null until the first calculateBounds, so paintFigure and getBoundingPath must
         * tolerate null.
         */
        private PathDescriptor outline;

        private PathDescriptor fill;

        public TaskBarAnchorFigure(IFigure host, int orientation) {
            this.orientation = orientation;
            setHost(host);
            setForegroundColor(Colors.moveHandleBorder());
            setBackgroundColor(Colors.moveHandleBackground());
        }

        public int getOrientation() {
            return orientation;
        }

        @Override
        protected void calculateBounds(Rectangle source, Rectangle target) {
            outline = new PathDescriptor();
            fill = new PathDescriptor();
            Rectangle bounds = target;
            bounds.width = 22;
            bounds.y = source.y;
            bounds.height = source.height;
            double centerY = bounds.y + bounds.height * 0.5;
            // Half of (height minus 5) places a 5-high shape centred on centerY; with h=20 that is
            // 40 + 7.5 = 47.5.
            double localCenterY = bounds.y + (bounds.height - 5) * 0.5;
            if (orientation == PositionConstants.WEST) {
                bounds.x = source.x - 22;
                outline.addEllipse(bounds.x + 4, localCenterY, 5.0, 5.0)
                        .moveTo(bounds.x + 9, centerY)
                        .lineTo(bounds.x + bounds.width, centerY);
                // The fill circle is one pixel larger than the outline circle.
                fill.addEllipse(bounds.x + 4, localCenterY, 6.0, 6.0);
            } else {
                bounds.x = source.x + source.width;
                outline.addEllipse(bounds.x + bounds.width - 10, localCenterY, 5.0,
                        5.0).moveTo(bounds.x - 1, centerY).lineTo(
                                bounds.x + bounds.width - 10, centerY);
                fill.addEllipse(bounds.x + bounds.width - 10, localCenterY, 6.0,
                        6.0);
            }
        }

        @Override
        protected void paintFigure(Graphics graphics) {
            // Fill is painted before outline so that the outline stays on top.
            super.paintFigure(graphics);
            if (fill != null) {
                // An SWT Path holds a native resource, so it is disposed in finally even when
                // painting throws.
                Path path = new Path(Display.getCurrent());
                try {
                    fill.applyTo(path);
                    graphics.fillPath(path);
                } finally {
                    path.dispose();
                }
            }
            if (outline != null) {
                Path path = new Path(Display.getCurrent());
                try {
                    outline.applyTo(path);
                    graphics.drawPath(path);
                } finally {
                    path.dispose();
                }
            }
        }

        /**
         * Returns the outline, line included, rather than the rectangular bounds; null before the
         * first layout.
         */
        public PathDescriptor getBoundingPath() {
            return outline;
        }
    }

    /**
     * Keys into the tracker's Status maps; initStatus holds what captureInitialStatus stored, and
     * the current status is rewritten on each mouse move.
     */
    private static final String LOCATION = "location"; //$NON-NLS-1$

    private static final String CONNECTION = "connection"; //$NON-NLS-1$

    private static final String ANCHOR = "anchor"; //$NON-NLS-1$

    private static final String DUMMY_TARGET = "dummyTarget"; //$NON-NLS-1$

    private static final String DUMMY_ANCHOR = "dummyAnchor"; //$NON-NLS-1$

    private static final String TARGET_PART = "targetPart"; //$NON-NLS-1$

    private static final String SOURCE_ORIENTATION = "sourceOrientation"; //$NON-NLS-1$

    private static final String TARGET_ORIENTATION = "targetOrientation"; //$NON-NLS-1$

    private static final String SEARCH_CONDITION = "searchCondition"; //$NON-NLS-1$

    private static final String REQUEST = "request"; //$NON-NLS-1$

    @Override
    public TaskBarPart getHost() {
        return (TaskBarPart) super.getHost();
    }

    protected IFigure getMainFigure() {
        return getHost().getBarFigure();
    }

    /**
     * Created on first use in findTracker and reused for every later drag from this bar.
     */
    private ITracker dependencyCreateTracker;

    private IFigure startAnchor;

    private IFigure finishAnchor;

    /**
     * One figure shared by both anchors; setHost moves it onto whichever anchor is highlighted.
     */
    private TargetSelectionFeedbackFigure anchorSelectionFeedback;

    @Override
    public void activate() {
        super.activate();
        registerHandle(startAnchor = new TaskBarAnchorFigure(getMainFigure(),
                PositionConstants.WEST), GEF.LAYER_HANDLE);
        registerHandle(finishAnchor = new TaskBarAnchorFigure(getMainFigure(),
                PositionConstants.EAST), GEF.LAYER_HANDLE);
        registerHandle(anchorSelectionFeedback = new TargetSelectionFeedbackFigure(),
                GEF.LAYER_FEEDBACK);
    }

    @Override
    protected void onPreselected() {
        super.onPreselected();
        // Handles are not shown for a bar whose bar figure is hidden.
        if (isMainFigureAvailable())
            activateHandles(startAnchor, finishAnchor);
    }

    private boolean isMainFigureAvailable() {
        return getMainFigure().isVisible();
    }

    /**
     * True between showSourceFeedback and hideSourceFeedback for a "connect" request, so
     * depreselection during a drag does not remove this bar's anchors.
     */
    private boolean showingSourceFeedback = false;

    @Override
    protected void onDepreselected() {
        if (!showingSourceFeedback)
            deactivateHandles(startAnchor, finishAnchor);
        super.onDepreselected();
    }

    @Override
    public Cursor findCursor(Point pos) {
        // Shows the hand cursor over either anchor so it reads as draggable.
        if (isMainFigureAvailable()
                && isOverHandle(pos, startAnchor, finishAnchor))
            return Cursors.HAND;
        return super.findCursor(pos);
    }

    /**
     * Returns the orientation of the anchor under loc, or 0 when neither anchor is hit or the bar
     * is hidden; the tracker treats 0 as "no anchor".
     */
    protected int getConnectionOrientation(Point loc) {
        if (isMainFigureAvailable()) {
            if (isOverHandle(loc, startAnchor)) {
                return ((TaskBarAnchorFigure) startAnchor).getOrientation();
            } else if (isOverHandle(loc, finishAnchor)) {
                return ((TaskBarAnchorFigure) finishAnchor).getOrientation();
            }
        }
        return 0;
    }

    @Override
    public ITracker findTracker(Point pos) {
        // Only a press on an anchor gets the dependency tracker; any other point falls back to the
        // superclass tracker.
        if (isMainFigureAvailable() && isOverHandle(pos, startAnchor, finishAnchor)) {
            if (dependencyCreateTracker == null) {
                dependencyCreateTracker = new TaskBarDependencyCreateTracker();
            }
            return dependencyCreateTracker;
        }
        return super.findTracker(pos);
    }

    @Override
    public void update(Object event) {
        super.update(event);
        // Re-shows the handles after an update while the bar is still preselected.
        if (isMainFigureAvailable() && getHost().getStatus().isPreSelected()) {
            activateHandles(startAnchor, finishAnchor);
        }
    }

    @Override
    public boolean containsPoint(Point location) {
        return super.containsPoint(location)
                || (isMainFigureAvailable()
                        && isOverHandle(location, startAnchor, finishAnchor));
    }

    @Override
    public void showTargetFeedback(Request request) {
        String type = request.getType();
        if ("select".equals(type)) { //$NON-NLS-1$
            if (shouldShowSelectionFeedback(request)) {
                showSelectionFeedback(
                        (Point) request.getParameter("position")); //$NON-NLS-1$
            } else {
                hideSelectionFeedback();
            }
        } else if ("connect".equals(type)) { //$NON-NLS-1$
            activateHandles(startAnchor, finishAnchor);
            showSelectionFeedback(request
                    .getIntParameter("targetOrientation", //$NON-NLS-1$
                            PositionConstants.WEST));
        } else {
            super.showTargetFeedback(request);
        }
    }

    /**
     * False when the request has no position.
     */
    private boolean shouldShowSelectionFeedback(Request request) {
        Point point = (Point) request.getParameter("position"); //$NON-NLS-1$
        return point != null && containsPoint(point);
    }

    @Override
    public void hideTargetFeedback(Request request) {
        String type = request.getType();
        if ("select".equals(type)) { //$NON-NLS-1$
            hideSelectionFeedback();
        } else if ("connect".equals(type)) { //$NON-NLS-1$
            deactivateHandles(startAnchor, finishAnchor);
            hideSelectionFeedback();
        } else {
            super.hideTargetFeedback(request);
        }
    }

    /**
     * Any point not over the start anchor highlights the finish anchor, including a point over the
     * bar body, which containsPoint accepts.
     */
    private void showSelectionFeedback(Point position) {
        if (isOverHandle(position, startAnchor)) {
            anchorSelectionFeedback.setHost(startAnchor);
        } else {
            anchorSelectionFeedback.setHost(finishAnchor);
        }
        activateHandles(anchorSelectionFeedback);
    }

    /**
     * Any orientation other than WEST highlights the finish anchor.
     */
    private void showSelectionFeedback(int orientation) {
        if (orientation == PositionConstants.WEST) {
            anchorSelectionFeedback.setHost(startAnchor);
        } else {
            anchorSelectionFeedback.setHost(finishAnchor);
        }
        activateHandles(anchorSelectionFeedback);
    }

    private void hideSelectionFeedback() {
        // Detaching the host after hiding leaves the feedback figure tied to neither anchor.
        deactivateHandles(anchorSelectionFeedback);
        anchorSelectionFeedback.setHost(null);
    }

    @Override
    public void showSourceFeedback(Request request) {
        String type = request.getType();
        if ("connect".equals(type)) { //$NON-NLS-1$
            activateHandles(startAnchor, finishAnchor);
            showSelectionFeedback(request
                    .getIntParameter("sourceOrientation", //$NON-NLS-1$
                            PositionConstants.EAST));
            showingSourceFeedback = true;
        } else {
            super.showSourceFeedback(request);
        }
    }

    @Override
    public void hideSourceFeedback(Request request) {
        String type = request.getType();
        // The flag is cleared first so that later depreselection can hide the anchors again.
        if ("connect".equals(type)) { //$NON-NLS-1$
            showingSourceFeedback = false;
            hideSelectionFeedback();
            deactivateHandles(startAnchor, finishAnchor);
        } else {
            super.hideSourceFeedback(request);
        }
    }

    /**
     * Non-static inner class, so it reads the enclosing feedback's anchors and host bar directly.
     */
    private class TaskBarDependencyCreateTracker
            extends AbstractDragTracker {

        /**
         * While dragging, the viewer only finds other task bars as parts, so the source bar can
         * never become its own target.
         */
        private IViewer.IPartSearchCondition taskBarSearchCondition = new IViewer.IPartSearchCondition() {
            public boolean evaluate(IPart part) {
                if (!(part instanceof TaskBarPart))
                    return false;
                if (part == getHost())
                    return false;
                return true;
            }
        };

        @Override
        protected void applyStatus(Status s) {
            ((IFigure) s.get(DUMMY_TARGET))
                    .setLocation((Point) s.get(LOCATION));
            DependencyFigure connection = (DependencyFigure) s.get(CONNECTION);
            connection.setTargetAnchor((IAnchor) s.get(ANCHOR));
            connection.setTargetOrientation(
                    s.getInteger(TARGET_ORIENTATION, PositionConstants.WEST));
        }

        @Override
        protected void restoreStatus(Status initStatus) {
            getHost().getSite().getViewer()
                    .setPartSearchCondition((IViewer.IPartSearchCondition) initStatus
                            .get(SEARCH_CONDITION));
            DependencyFigure connection = (DependencyFigure) initStatus
                    .get(CONNECTION);
            if (connection != null) {
                if (connection.getParent() != null)
                    connection.getParent().remove(connection);
                connection.setConnectionRouter(null);
                connection.setSourceAnchor(null);
                connection.setTargetAnchor(null);
            }
            getHost().hideSourceFeedback((Request) initStatus.get(REQUEST));
            Status s = getCurrentStatus();
            if (s != null) {
                IPart target = (IPart) s.get(TARGET_PART);
                if (target != null && target instanceof IEditPart) {
                    Request request = (Request) s.get(REQUEST);
                    if (request != null)
                        ((IEditPart) target).hideTargetFeedback(request);
                }
            }
        }

        @Override
        protected boolean captureInitialStatus(MouseEvent me, Status s) {
            Point position = me.cursorLocation;
            int orientation = getConnectionOrientation(position);
            if (orientation == 0) {
                return false;
            }
            s.set(LOCATION, new Point(position));
            int sourceOrientation = orientation;
            int targetOrientation = PositionConstants.WEST;
            s.set(SOURCE_ORIENTATION, sourceOrientation);
            s.set(TARGET_ORIENTATION, targetOrientation);
            // Zero-size figure at the cursor; a chop-box anchor on it makes the free end of the
            // preview line follow the pointer.
            IFigure dummyTarget = new Figure();
            dummyTarget.setPreferredSize(new Dimension());
            dummyTarget.setSize(dummyTarget.getPreferredSize());
            dummyTarget.setLocation(position);
            s.set(DUMMY_TARGET, dummyTarget);
            IAnchor dummyAnchor = new ChopBoxAnchor(dummyTarget);
            s.set(DUMMY_ANCHOR, dummyAnchor);
            s.set(ANCHOR, dummyAnchor);

            DependencyFigure connection = new DependencyFigure();
            connection.setForegroundColor(Colors.dummyDependency());
            // The preview line is semi-transparent and 2 pixels wide, with an arrow decoration in
            // the same colour.
            connection.setAlpha(170);
            connection.setLineWidth(2);

            DependencyArrowDecoration arrow = new DependencyArrowDecoration();
            arrow.setForegroundColor(Colors.dummyDependency());
            connection.add(arrow);
            arrow.setHost(connection);

            connection.setSourceOrientation(sourceOrientation);
            connection.setTargetOrientation(targetOrientation);
            connection.setSourceAnchor(getHost().getSourceAnchor(null));
            connection.setTargetAnchor(dummyAnchor);
            // Routed with the connection router the root part provides as an adapter.
            connection.setConnectionRouter((IConnectionRouter) getHost()
                    .getSite().getRoot().getAdapter(IConnectionRouter.class));
            getLayer(GEF.LAYER_HANDLE).add(connection);
            s.set(CONNECTION, connection);

            // Starts with no target, so getCommand yields null if released at once.
            s.set(TARGET_PART, null);
            IViewer viewer = getHost().getSite().getViewer();
            // The viewer's current search condition is saved so restoreStatus can put it back
            // after the drag.
            s.set(SEARCH_CONDITION, viewer.getPartSearchCondition());
            viewer.setPartSearchCondition(taskBarSearchCondition);

            Request request = new Request(
                    "connect"); //$NON-NLS-1$
            request.setDomain(getEditDomain());
            request.setViewer(getHost().getSite().getViewer());
            request.setParameter("position", //$NON-NLS-1$
                    new Point(position));
            request.setParameter("source", getHost()); //$NON-NLS-1$
            request.setParameter("sourceOrientation", //$NON-NLS-1$
                    sourceOrientation);
            request.setParameter("targetOrientation", //$NON-NLS-1$
                    targetOrientation);
            // Keeps this bar's anchors up and highlighted for the whole drag; the same request is
            // stored so restoreStatus can hide it.
            getHost().showSourceFeedback(request);
            s.set(REQUEST, request);
            return true;
        }

        @Override
        protected Command getCommand(Status initStatus, Status s) {
            TaskBarPart target = (TaskBarPart) s.get(TARGET_PART);
            if (target == null) {
                return null;
            }
            ITopic successor = target.getTask();
            ITopic predecessor = getHost().getTask();
            if (!passesDependencyConflictCheck(successor, predecessor)) {
                return null;
            }
            int sourceOrientation = s.getInteger(SOURCE_ORIENTATION,
                    PositionConstants.EAST);
            int targetOrientation = s.getInteger(TARGET_ORIENTATION,
                    PositionConstants.WEST);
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
            return TaskInfoUtils.createAddDependencyCommand(successor,
                    predecessor, type);
        }

        @Override
        protected boolean updateStatus(MouseEvent me, Status initStatus, Status s) {
            Request request = (Request) s.get(REQUEST);
            IPart oldTarget = (IPart) s.get(TARGET_PART);
            if (oldTarget != null && oldTarget instanceof IEditPart
                    && request != null)
                ((IEditPart) oldTarget).hideTargetFeedback(request);

            IPart target = me.target;
            Point position = me.cursorLocation;
            Object anchor = s.get(DUMMY_ANCHOR);
            int orientation = (target instanceof TaskBarPart)
                    ? ((TaskBarPart) target).getConnectionOrientation(position)
                    : 0;
            if (orientation == 0) {
                target = null;
                request = null;
            } else {
                // Stored only when an anchor is hit, so the last target side stays in the status
                // after the pointer leaves it.
                s.set(TARGET_ORIENTATION, orientation);

                TaskBarPart taskBar = (TaskBarPart) target;
                // Replaces the dummy anchor so the preview line snaps to the hovered bar.
                anchor = taskBar.getTargetAnchor(null);
                request = new Request(
                        "connect"); //$NON-NLS-1$
                request.setDomain(getEditDomain());
                request.setViewer(getHost().getSite().getViewer());
                request.setPrimaryTarget(target);
                request.setParameter("position", //$NON-NLS-1$
                        new Point(position));
                request.setParameter("source", getHost()); //$NON-NLS-1$
                request.setParameter("sourceOrientation", //$NON-NLS-1$
                        initStatus.get(SOURCE_ORIENTATION));
                request.setParameter("targetOrientation", //$NON-NLS-1$
                        orientation);
                taskBar.showTargetFeedback(request);
            }
            s.set(LOCATION, new Point(position));
            s.set(ANCHOR, anchor);
            s.set(TARGET_PART, target);
            s.set(REQUEST, request);
            return true;
        }

        /**
         * Linking a task to itself is rejected silently; a duplicate or circular dependency shows
         * a warning dialog and is rejected.
         */
        private boolean passesDependencyConflictCheck(ITopic successor, ITopic predecessor) {
            if (successor == predecessor) {
                return false;
            } else {
                if (dependencyExists(successor, predecessor)) {
                    alertConflict(GanttMessages.TaskBarDependencyAnchorsFeedback_DuplicatedDependency_warning);
                    return false;
                }
                if (TaskInfoUtils.isCircularDependencies(successor,
                        predecessor)) {
                    alertConflict(GanttMessages.TaskBarDependencyAnchorsFeedback_CircularDependencies_warning);
                    return false;
                }
            }
            return true;
        }

        private void alertConflict(String message) {
            MessageDialog.openWarning(getHost().getSite().getShell(),
                    GanttMessages.TaskBarDependencyAnchorsFeedback_InvalidDependencyDialog_windowTitle,
                    message);
        }

        /**
         * True if any dependency of task already names target as predecessor, compared by
         * identity.
         */
        private boolean dependencyExists(ITopic task, ITopic target) {
            @SuppressWarnings("rawtypes")
            Iterator ds = TaskInfoUtils.getDependencies(task).iterator();
            while (ds.hasNext()) {
                Dependency d = (Dependency) ds.next();
                if (d.getPredecessor() == target)
                    return true;
            }
            return false;
        }

        @Override
        public boolean handleMouseEntered(MouseEvent me, IViewer viewer) {
            if (viewer != getHost().getSite().getViewer())
                return true;
            if (me.target != null
                    && me.target.hasRole("selectable role")) { //$NON-NLS-1$
                viewer.setPreselected(me.target);
            }
            return true;
        }

        @Override
        public boolean handleMouseExited(MouseEvent me, IViewer viewer) {
            if (viewer != getHost().getSite().getViewer())
                return true;
            // Clears preselection only if the exited part is the one currently preselected.
            if (me.target != null && me.target == viewer.getPreselectedPart()) {
                viewer.setPreselected(null);
            }
            return true;
        }

        @Override
        public Cursor getCurrentCursor(Point p, IPart part) {
            return Cursors.HAND;
        }
    }

}
