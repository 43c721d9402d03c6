/*
 * Builds and maintains the Gantt view part for one topic. The part is an offset layer that holds
 * the task bar, with a progress figure inside it, above a container of child parts. Model events
 * reach handleCoreEvent and run on the display thread. They feed updateView, which refreshes the
 * cached TaskBar values, compares them with the previous ones, and changes only the affected
 * figures before propagating to ancestor parts. Bar position and length come from the timeline
 * model, which converts millisecond differences into pixels. Dependency connections are created,
 * deleted or parked as pending sources through the connection manager on activation, deactivation
 * and predecessor changes.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRequestHandler;
import org.fenbevo.gef.part.PartRegistry;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.gantt2.gefext.IConnectionManager;
import org.fenbevo.ui.gantt2.gefext.IEditPart;
import org.fenbevo.ui.gantt2.gefext.NodePart;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.mindmap.IConnectionPart;
import org.fenbevo.ui.mindmap.INodePart;

public class TaskBarPart extends NodePart implements ICoreEventListener,
        IHostFigureProvider {

    /**
     * Role key under which the constructor installs the tooltip feedback.
     */
    public static final Object ROLE_TOOLTIP_PROVIDER = "tooltip provider role"; //$NON-NLS-1$
    public static final Object ROLE_PROGRESS_PROVIDER = "progress provider role"; //$NON-NLS-1$

    /**
     * Scratch rectangles shared by every instance and by both layouts. Each layout pass fills them
     * before reading, so no value carries over between calls.
     */
    private static final Rectangle AREA = new Rectangle();
    private static final Rectangle RECT = new Rectangle();

    /**
     * Places the bar at its own offset and the child container below it at the container's offset.
     * The preferred width spans both horizontal extents.
     */
    private class TaskBarLayout extends OffsetLayout {

        @Override
        protected Dimension calculatePreferredSize(IFigure container,
                int wHint, int hHint) {
            Dimension size = new Dimension(getBarFigure().getPreferredSize());
            size.height += 7; //consider childContainer's VerticalLayout's margin-top. Ugly.
            // In flat or hierarchical mode, a topic without task info contributes no height for
            // its bar.
            if (("flat".equals(getViewerMode()) //$NON-NLS-1$
                    || "hierarchical".equals(getViewerMode()))//$NON-NLS-1$
                    && !TaskInfoUtils.hasTaskInfo(getTask())) {
                size.height = 0;
            }
            // A bar without an offset contributes no width, so only the children can widen the
            // part.
            boolean hasMainOffset = ((IHasOffset) getBarFigure()).hasOffset();
            if (!hasMainOffset) {
                size.width = 0;
            }
            if (getContentPane().isVisible()) {
                Dimension childrenSize = getContentPane()
                        .getPreferredSize();
                if (((IHasOffset) getContentPane()).hasOffset()) {
                    int childrenOffset = ((IHasOffset) getContentPane())
                            .getOffset();
                    if (hasMainOffset) {
                        int mainOffset = ((IHasOffset) getBarFigure())
                                .getOffset();
                        // Width is the union of both extents. For example, bar offset 10 and width
                        // 50 with children offset 30 and width 100 gives max(60, 130) - min(10,
                        // 30) = 120.
                        size.width = Math.max(mainOffset + size.width,
                                childrenOffset + childrenSize.width)
                                - Math.min(mainOffset, childrenOffset);
                    } else {
                        size.width = childrenSize.width;
                    }
                }
                size.height += childrenSize.height;
            }
            return size;
        }

        @Override
        public void layout(IFigure container) {
            // AREA is filled with the container's client area and is used as the fallback origin
            // below.
            container.getClientArea(AREA);

            Dimension barSize = getBarFigure().getPreferredSize();

            RECT.setSize(barSize);
            // A hidden bar, or a bar without an offset, falls back to the left edge of the client
            // area.
            if (getBarFigure().isVisible()
                    && ((IHasOffset) getBarFigure()).hasOffset()) {
                RECT.x = ((IHasOffset) getBarFigure()).getOffset();
            } else {
                RECT.x = AREA.x;
            }
            RECT.y = AREA.y + 3;  //consider childContainer's VerticalLayout's margin-top. Ugly.
            // Applies the same mode rule as the preferred size: the bar keeps its position but
            // gets a zero size when it has no task info in flat or hierarchical mode.
            if (!"flat".equals(getViewerMode())//$NON-NLS-1$
                    && !"hierarchical".equals(getViewerMode())//$NON-NLS-1$
                    || TaskInfoUtils.hasTaskInfo(getTask())) {
                getBarFigure().setBounds(RECT);
            } else {
                getBarFigure().setBounds(
                        new Rectangle(RECT.x, RECT.y, 0, 0));
            }
            if (getContentPane().isVisible()) {
                if (((IHasOffset) getContentPane()).hasOffset()) {
                    Dimension childrenSize = getContentPane()
                            .getPreferredSize();
                    RECT.setSize(childrenSize);
                    RECT.x = ((IHasOffset) getContentPane()).getOffset();
                } else {
                    RECT.setSize(0, 0);
                    RECT.x = AREA.x;
                }

                if (!"flat".equals(getViewerMode())//$NON-NLS-1$
                        && !"hierarchical".equals(getViewerMode())//$NON-NLS-1$
                        || TaskInfoUtils.hasTaskInfo(getTask())) {
                    // Children start below the bar's height plus a 7-pixel gap; when the bar is
                    // collapsed they start at the top of the area.
                    RECT.y = AREA.y + barSize.height + 7;
                } else {
                    RECT.y = AREA.y;
                }
                getContentPane().setBounds(RECT);
            } else {
                // RECT still holds the bar's rectangle here, so the hidden container collapses
                // just under the bar. For example, bar y 3 and height 12 put it at y 15 with zero
                // size.
                RECT.y = RECT.y + RECT.height;
                RECT.width = 0;
                RECT.height = 0;
                getContentPane().setBounds(RECT);
            }
        }
    }

    /**
     * Layout for the inside of the bar figure: it claims no preferred size of its own and
     * stretches the progress figure from the bar's left edge.
     */
    private class TaskBarInnerLayout extends AbstractLayout {

        @Override
        protected Dimension calculatePreferredSize(IFigure container,
                int wHint, int hHint) {
            return new Dimension();
        }

        @Override
        public void layout(IFigure container) {
            Rectangle area = container.getClientArea(AREA);
            int progress = getTaskBar().getProgress();
            Rectangle r = RECT;
            if (progressFigure.isVisible()) {
                // The multiplication happens before the division so integer math keeps precision.
                // Width 200 at progress 35 gives 70, and progress 0 still gives 1 pixel.
                r.width = Math.max(area.width * progress / 100, 1);
                r.height = area.height;
                r.x = area.x;
                r.y = area.y;
                progressFigure.setBounds(r);
            }
        }

    }

    /**
     * The three figures are created once in createFigure; the layouts and updateView read them
     * through getters.
     */
    private IFigure barFigure = null;
    private IFigure progressFigure = null;
    private IFigure childContainer = null;

    /**
     * Created in installModelListeners and null whenever the part is not listening.
     */
    private ICoreEventRegister eventRegister = null;
    /**
     * Cached bar values that updateView refreshes and compares against; setModel replaces them.
     */
    private TaskBar data = null;
    private TaskBarToolTipFeedback tooltipFeedback;

    /**
     * setModel must run before createFigure, because createFigure reads the task for its
     * visibility rule. The tooltip feedback is also kept in a field so that tooltip requesters can
     * be forwarded to it.
     */
    public TaskBarPart(Object model) {
        setModel(model);
        setFigure(createFigure());
        installFeedback("connectable role", //$NON-NLS-1$
                new TaskBarDependencyAnchorsFeedback());
        installFeedback("selectable role", //$NON-NLS-1$
                new TaskBarSelectionFeedback());
        installFeedback("movable role", //$NON-NLS-1$
                new TaskBarMoveFeedback());
        installFeedback(ROLE_TOOLTIP_PROVIDER,
                this.tooltipFeedback = new TaskBarToolTipFeedback());
        installFeedback("creatable role", //$NON-NLS-1$
                new TaskBarCreateFeedback());
    }

    public ITopic getTask() {
        return (ITopic) getModel();
    }

    public TaskBar getTaskBar() {
        return this.data;
    }

    @Override
    public void setModel(Object model) {
        super.setModel(model);
        // A new TaskBar is built for every model, so values cached for a previous model are
        // dropped.
        this.data = new TaskBar((ITopic) model);
    }

    @Override
    protected void register() {
        super.register();
        registerModel(getModel());
        // The bar figure is registered, not the outer layer, because getMainFigure returns the
        // bar.
        registerFigure(getMainFigure());
    }

    @Override
    protected void unregister() {
        // Undoes register in reverse order.
        unregisterFigure(getMainFigure());
        unregisterModel(getModel());
        super.unregister();
    }

    @Override
    protected IFigure createFigure() {
        // Builds the figure tree: the layer holds the bar, which holds the progress figure, and
        // the child container that getContentPane returns.
        OffsetLayer layer = new OffsetLayer();
        layer.setLayoutManager(new TaskBarLayout());

        this.barFigure = new TaskBarFigure();
        layer.add(barFigure);
        barFigure.setLayoutManager(new TaskBarInnerLayout());

        this.progressFigure = new ProgressFigure();
        barFigure.add(progressFigure);

        this.childContainer = new OffsetLayer();
        layer.add(childContainer);
        childContainer.setLayoutManager(new OffsetVerticalToolbarLayout());
        // The layer is shown only in allTopics mode or when TaskInfoUtils.hasCascadeTaskInfo
        // accepts the task; updateView reapplies the same rule.
        if ("allTopics".equals(getViewerMode())//$NON-NLS-1$
                || TaskInfoUtils.hasCascadeTaskInfo(getTask())) {
            layer.setVisible(true);
        } else {
            layer.setVisible(false);
        }

        return layer;
    }

    @Override
    public IFigure getContentPane() {
        return this.childContainer;
    }

    public IFigure getBarFigure() {
        return this.barFigure;
    }

    public IFigure getProgressFigure() {
        return this.progressFigure;
    }

    @Override
    protected Object[] getModelChildren(Object model) {
        ITopic task = (ITopic) model;
        // Every child returned by getAllChildren becomes a child part, built through the part
        // factory.
        return task.getAllChildren().toArray();
    }

    @Override
    protected void installModelListeners() {
        super.installModelListeners();
        Object model = getModel();
        // The register is bound to the model and this listener, and registerCoreEvents picks the
        // event types; uninstallModelListeners releases it.
        this.eventRegister = new CoreEventRegister(model, this);
        registerCoreEvents(model, this.eventRegister);
    }

    /**
     * Overridable hook that lists the event types delivered to handleCoreEvent.
     */
    protected void registerCoreEvents(Object source, ICoreEventRegister register) {
        register.register("topicAdd"); //$NON-NLS-1$
        register.register("topicRemove"); //$NON-NLS-1$
        register.register("markerRefAdd"); //$NON-NLS-1$
        register.register("markerRefRemove"); //$NON-NLS-1$
        register.register("taskInfoChange"); //$NON-NLS-1$
    }

    @Override
    protected void uninstallModelListeners() {
        // The null check makes a second uninstall a no-op.
        if (this.eventRegister != null) {
            this.eventRegister.unregisterAll();
            this.eventRegister = null;
        }
        super.uninstallModelListeners();
    }

    public void handleCoreEvent(final CoreEvent event) {

        // Events arriving after the viewer control is gone are dropped. syncExec blocks the caller
        // until the update has run on the display thread.
        final Control c = getSite().getViewerControl();
        if (c == null || c.isDisposed())
            return;

        c.getDisplay().syncExec(new Runnable() {

            public void run() {

                String type = event.getType();
                if ("topicAdd".equals(type) //$NON-NLS-1$
                        || "topicRemove".equals(type)) //$NON-NLS-1$

                {
                    // Adding or removing a topic rebuilds the child parts, and then every
                    // TaskBarPart ancestor recomputes.
                    refresh();

                    updateParent(event.getTarget());
                } else if ("taskInfoChange".equals(type)) { //$NON-NLS-1$

                    // For task info changes the event target names the changed property, and it is
                    // passed as the property to this part and its ancestors.
                    Object target = event.getTarget();
                    update(target);
                    updateParent(target);

                    //predecessors changed: rebuild the dependency connections
                    if ("predecessors".equals(target)) //$NON-NLS-1$
                        refreshDependencies();

                    // Records a usage event for each task info change.
                    VerifyUI20141031.getUsageDataCollector().trackEvent("Gantt", "GanttChangeTaskInfo"); //$NON-NLS-1$ //$NON-NLS-2$

                } else if ("markerRefAdd".equals(type) //$NON-NLS-1$
                        || "markerRefRemove".equals(type)) { //$NON-NLS-1$

                    // The event type itself is passed as the property, which matches the marker
                    // checks in updateView.
                    update(type);
                }
            }
        });
    }

    /**
     * Walks up consecutive TaskBarPart ancestors and runs updateView on each with the same
     * property. It stops at the first parent of another type.
     */
    private void updateParent(Object target) {
        if (getParent() instanceof TaskBarPart) {
            TaskBarPart parent = (TaskBarPart) getParent();
            parent.updateView(target);
            parent.updateParent(target);
        }
    }

    @Override
    protected void declareEditPolicies(IRequestHandler reqHandler) {
        super.declareEditPolicies(reqHandler);
        // Adds a shared selection policy instance on top of the inherited policies.
        getRequestHandler().installEditPolicy(
                "selectable role", //$NON-NLS-1$
                TaskBarSelectablePolicy.getInstance());
    }

    /**
     * A null property means a full refresh: every branch runs and every change flag is true.
     * Otherwise only the branches for that property run. The old values are taken first so the
     * comparisons below can detect real changes.
     */
    @Override
    protected void updateView(Object property) {
        ITopic task = getTask();
        TaskBar bar = getTaskBar();
        String viewerMode = getViewerMode();

        DateInfo oldStartDate = bar.getStartDate();
        DateInfo oldEndDate = bar.getEndDate();
        int oldProgress = bar.getProgress();
        boolean oldCheckpoint = bar.isCheckpoint();
        String oldPriority = bar.getPriority();

        TaskBarFigure taskBarFigure = (TaskBarFigure) getBarFigure();
        ProgressFigure progressFigure = (ProgressFigure) getProgressFigure();
        boolean oldChildrenShowing = getContentPane().isShowing();

        // Both figures are marked as having children unless the mode is flat or
        // TaskInfoUtils.hasCascadeTaskInfo2 rejects the task.
        if (!"flat".equals(viewerMode) && TaskInfoUtils.hasCascadeTaskInfo2(task)) //$NON-NLS-1$

        {
            taskBarFigure.setHasChild(true);
            progressFigure.setHasChild(true);
        } else {
            taskBarFigure.setHasChild(false);
            progressFigure.setHasChild(false);
        }

        // The folded state comes from the edit domain's configuration and hides the child
        // container.
        if (property == null || "topicFolded".equals(property)) {//$NON-NLS-1$
            boolean folded = ((GanttEditDomain) getSite()
                    .getDomain()).getConfigurations().isFolded(
                            task);
            getContentPane().setVisible(!folded);
        }

        if (property == null || "check-point".equals(property)) {//$NON-NLS-1$
            bar.updateCheckpoint();
        }
        // Marker changes can affect both progress and priority, so they refresh both.
        boolean markerChanged = property == null
                || "markerRefAdd".equals(property) //$NON-NLS-1$
                || "markerRefRemove".equals(property); //$NON-NLS-1$
        if (markerChanged || "progress".equals(property)) { //$NON-NLS-1$
            bar.updateProgress();
        }
        if (markerChanged) {
            bar.updatePriority();
        }

        //start-date, end-date, predecessor's, duration changed
        if (property == null
                || "start-date".equals(property) //$NON-NLS-1$
                || "duration".equals(property) || "end-date".equals(property) //$NON-NLS-1$ //$NON-NLS-2$
                || "predecessors".equals(property) //$NON-NLS-1$
                || "check-point".equals(property)) { //$NON-NLS-1$
            // Predecessor and checkpoint changes can move the dates, so both dates are recomputed
            // together.
            bar.updateStartDate();
            bar.updateEndDate();
        }

        //update local variables
        boolean startDateChanged = property == null
                || !objEquals(oldStartDate, bar.getStartDate());
        boolean endDateChanged = property == null
                || !objEquals(oldEndDate, bar.getEndDate());
        boolean progressChanged = property == null
                || oldProgress != bar.getProgress();
        boolean checkpointChanged = property == null
                || oldCheckpoint != bar.isCheckpoint();
        boolean priorityChanged = property == null
                || !objEquals(oldPriority, bar.getPriority());

        // Only the checkpoint look of the bar figure changes here; progress visibility follows
        // below.
        if (checkpointChanged) {
            ((TaskBarFigure) getBarFigure()).setCheckpoint(bar.isCheckpoint());
        }

        //update the figures
        if (progressChanged || checkpointChanged) {
            // A negative progress value or a checkpoint hides the progress figure.
            progressFigure.setVisible(bar.getProgress() >= 0
                    && !bar.isCheckpoint());
            if (progressFigure.isVisible())
                progressFigure.revalidate();
        }

        if (priorityChanged) {
            // The bar and progress colours are both chosen from the priority.
            getBarFigure().setForegroundColor(Colors.taskBar(bar.getPriority()));
            getProgressFigure().setForegroundColor(
                    Colors.progress(bar.getPriority()));
        }

        // calculateBarOffset returns null when both dates are missing, and the bar is shown only
        // if the figure reports an offset after it is set.
        if (startDateChanged || endDateChanged) {

            DateInfo startDate = bar.getStartDate();
            DateInfo endDate = bar.getEndDate();

            taskBarFigure
                    .setOffset(calculateBarOffset(startDate, endDate));
            taskBarFigure
                    .setLength(calculateBarLength(startDate, endDate));
            taskBarFigure.setVisible(taskBarFigure.hasOffset());

            // Parts at the far end of this bar's source connections are updated with the same
            // property, because they depend on this bar's dates.
            for (IConnectionPart connection : getSourceConnections()) {
                INodePart target = connection.getTargetNode();
                if (target != null) {

                    if (target instanceof IEditPart) {
                        ((IEditPart) target).update(property);
                    } else {
                        target.update();
                    }

                }
            }
        }
        // This runs after the date branch, so it overrides the visibility set there for bars
        // without task info in flat or hierarchical mode.
        if (("flat".equals(viewerMode) || "hierarchical".equals(viewerMode)) //$NON-NLS-1$ //$NON-NLS-2$
                && !TaskInfoUtils.hasTaskInfo(getTask())) {
            getBarFigure().setVisible(false);
        }
        boolean childrenShowing = getContentPane().isShowing();

        // When folding shows or hides the children, every descendant bar's connections are
        // updated, because their endpoints moved or vanished.
        if (oldChildrenShowing != childrenShowing) {
            for (IPart c : getChildren()) {
                if (c instanceof TaskBarPart) {
                    ((TaskBarPart) c).treeUpdateConnections();
                }
            }
        }
        ITopic topic = getTask();
        // Reapplies the layer visibility rule from createFigure.
        if ("allTopics".equals(viewerMode) //$NON-NLS-1$
                || TaskInfoUtils.hasCascadeTaskInfo(topic)) {
            getFigure().setVisible(true);
        } else {
            getFigure().setVisible(false);
        }
        getBarFigure().revalidate();
    }

    protected void treeUpdateConnections() {
        // update any connections whose endpoints contain this task-bar,
        // then recurse into the child task-bars.
        for (IConnectionPart c : getSourceConnections()) {
            // Both outgoing and incoming connections end on this bar, so both are updated.
            c.update();
        }
        for (IConnectionPart c : getTargetConnections()) {
            c.update();
        }
        for (IPart c : getChildren()) {
            if (c instanceof TaskBarPart) {
                ((TaskBarPart) c).treeUpdateConnections();
            }
        }
    }

    /**
     * Null-safe equality: two nulls count as equal, and a null compared with a non-null value does
     * not.
     */
    private static boolean objEquals(Object o1, Object o2) {
        if (o1 == o2 || (o1 != null && o1.equals(o2)))
            return true;
        return false;
    }

    /**
     * The offset is measured from the timeline origin using the start date, or the end date when
     * there is no start date. It returns null when both are missing and is negative for dates
     * before the origin.
     */
    private Integer calculateBarOffset(DateInfo startDate, DateInfo endDate) {
        DateInfo start = startDate == null ? endDate : startDate;
        if (start == null)
            return null;

        Calendar origin = getTimelineModel().getOriginDate();
        long millis = start.date.getTimeInMillis() - origin.getTimeInMillis();
        return calculatePixels(millis);
    }

    /**
     * A missing date, or an end date that is not later than the start date, yields the minimum
     * length of 1 pixel.
     */
    private int calculateBarLength(DateInfo startDate, DateInfo endDate) {
        if (startDate == null)
            return 1;

        if (endDate == null)
            return 1;

        long millis = endDate.date.getTimeInMillis()
                - startDate.date.getTimeInMillis();
        return Math.max(1, calculatePixels(millis));
    }

    private int calculatePixels(long millis) {
        return getTimelineModel().getPixelsFromMillis(millis);
    }

    public TimelineModel getTimelineModel() {
        return ((GanttEditDomain) getSite().getDomain()).getTimelineModel();
    }

    /**
     * Lets the connection manager complete connections that were waiting for this task's id, then
     * reconciles the incoming dependency connections.
     */
    @Override
    protected void onActivated() {
        super.onActivated();
        IConnectionManager cm = getConnectionManager();
        if (cm != null) {
            cm.solvePendingSource(getTask().getId());

            refreshDependencies(cm);
        }
    }

    private IConnectionManager getConnectionManager() {
        return (IConnectionManager) getSite().getRoot().getAdapter(
                IConnectionManager.class);
    }

    /**
     * Incoming connections and their pending records are removed first. For outgoing connections
     * the dependency's task id is this task's id, so clearing this id's pending sources before
     * deleteSourceConnections keeps the entries that method re-adds for active targets.
     */
    @Override
    protected void onDeactivated() {
        IConnectionManager cm = getConnectionManager();
        if (cm != null) {
            deleteDependencyConnections(cm, getTargetConnections());
            cm.removeAllPendingSources(getTask().getId());
            deleteSourceConnections(cm);
        }
        super.onDeactivated();
    }

    private void deleteDependencyConnections(IConnectionManager cm,
            List<IConnectionPart> connections) {
        // Iterates over a snapshot array so that deleting connections does not disturb the list
        // being walked.
        for (Object c : connections.toArray()) {
            IConnectionPart connection = (IConnectionPart) c;
            cm.deleteConnection(connection);
            Dependency dependency = (Dependency) connection.getModel();
            // Also drops any pending record for this dependency, keyed by the predecessor's id.
            cm.removePendingSource(dependency.getTaskId(), dependency, getTask()
                    .getId());
        }
    }

    /**
     * Deletes every source connection; if the connection's target is active,
     * adds a pending source for reconnection.
     */
    private void deleteSourceConnections(IConnectionManager cm) {
        // The target's status is read before the connection is deleted, so the decision to
        // re-queue reflects its state at that moment.
        for (Object c : getSourceConnections().toArray()) {
            IConnectionPart connection = (IConnectionPart) c;
            Dependency dependency = (Dependency) connection.getModel();

            INodePart target = connection.getTargetNode();
            boolean targetActive = (target != null && target.getStatus()
                    .isActive());

            cm.deleteConnection(connection);
            if (targetActive)
                cm.addPendingSource(dependency.getTaskId(), dependency,
                        dependency.getSuccessor().getId());
        }
    }

    private void refreshDependencies() {
        IConnectionManager cm = getConnectionManager();
        if (cm != null) {
            refreshDependencies(cm);
        }
    }

    /**
     * Starts from all incoming connections. Each dependency that already has a part is kept, each
     * one without a part is created from its predecessor to this task, and the leftovers are
     * deleted. For example, connections for A and B with dependencies B and C keep B, create C and
     * delete A.
     */
    private void refreshDependencies(IConnectionManager cm) {
        PartRegistry reg = getSite().getViewer().getPartRegistry();

        List<IConnectionPart> remainingConnections = new ArrayList<IConnectionPart>(
                getTargetConnections());

        for (Dependency dependency : TaskInfoUtils.getDependencies(getTask())) {
            IPart part = reg.getPartByModel(dependency);

            if (part != null) {
                remainingConnections.remove(part);
            } else {
                cm.createConnection(dependency, dependency.getTaskId(),
                        getTask().getId());
            }
        }

        deleteDependencyConnections(cm, remainingConnections);
    }

    /**
     * Requesters are forwarded to the tooltip feedback installed in the constructor.
     */
    public void addTooltipRequester(Object requester) {
        this.tooltipFeedback.addTooltipRequester(requester);
    }

    public void removeTooltipRequester(Object requester) {
        this.tooltipFeedback.removeTooltipRequester(requester);
    }

    @Override
    protected IFigure getMainFigure() {
        // The bar is the main figure, so registration and figure lookups use the bar and not the
        // outer layer.
        return getBarFigure();
    }

    /**
     * A bar at x 100 with width 60 has its center at 130. Points from 80 to 129 are WEST, points
     * from 130 to 179 are EAST, and anything else, or any point while the bar is hidden, gives 0.
     */
    public int getConnectionOrientation(Point point) {
        IFigure figure = getBarFigure();
        if (figure.isVisible()) {
            Rectangle r = figure.getBounds();
            int center = r.x + r.width / 2;
            int min = r.x - 20, max = r.x + r.width + 20;

            int x = point.x;
            //left half of the bar (with margin) is the west anchor,
            //right half is the east anchor

            if (x >= min && x < center)
                return PositionConstants.WEST;

            if (x >= center && x < max)
                return PositionConstants.EAST;
        }
        return 0;
    }

    private String getViewerMode() {
        // The preference is read on every call, so a mode change takes effect on the next layout
        // or update. A null or empty value falls back to allTopics.
        String viewerMode = GanttPlugin.getDefault().getPreferenceStore()
                .getString("org.fenbevo.ui.gantt.radioState.viewerMode"); //$NON-NLS-1$
        return viewerMode != null && !"".equals(viewerMode) ? viewerMode : "allTopics"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public IFigure getHostFigure() {
        return getBarFigure();
    }

    /**
     * Returns whether this task-bar is shown and its bar figure has a
     * non-zero height, so that it can start or end a dependency.
     */
    public boolean isHostFigureVisible() {
        IFigure layer = getFigure();
        IFigure hostFigure = getHostFigure();
        if (layer.isVisible() && hostFigure.getSize().height != 0)
            return true;
        return false;
    }

}
