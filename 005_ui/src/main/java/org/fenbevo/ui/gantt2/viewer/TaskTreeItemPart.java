/*
 * Shows one task topic as a row of a Gantt task tree: a title layer holding a fold chevron and one
 * label per column configured in the tree viewer's widths support, stacked above a container for
 * the child rows. TaskTreeLayout stacks the title layer over the child container,
 * TaskTreeTitleLayout places the chevron and labels by column width, and SubTaskContainerLayout
 * stacks the child rows. Core events from the topic run on the UI thread and lead to refresh or
 * update, where updateView recomputes label texts, chevron, folding and visibility from the
 * viewer-mode preference. The background managers are updated after each update and refresh, and
 * disposed on unregister.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.gef.draw2d.ITextFigure;
import org.fenbevo.gef.draw2d.RotatableWrapLabel;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRequestHandler;
import org.fenbevo.gef.policy.NullEditPolicy;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.gantt2.gefext.BackgroundFigureManager;
import org.fenbevo.ui.gantt2.gefext.BackgroundLineManager;
import org.fenbevo.ui.gantt2.gefext.GraphicalEditPart;
import org.fenbevo.ui.gantt2.gefext.IBackgroundManager;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.resources.FontUtils;

public class TaskTreeItemPart extends GraphicalEditPart
        implements ICoreEventListener, IHostFigureProvider,
        PropertyChangeListener {

    /**
     * Stacks the visible child rows from top to bottom. The preferred size is as wide as the
     * widest visible child and as tall as all of them together, so children 300x20 and 250x40 give
     * 300x60. Hidden children take no space.
     */
    private static class SubTaskContainerLayout extends AbstractHintLayout {
        protected Dimension calculatePreferredSize(IFigure container, int wHint,
                int hHint) {
            Dimension s = new Dimension(0, 0);
            List children = container.getChildren();
            for (int i = 0; i < children.size(); i++) {
                IFigure child = (IFigure) children.get(i);
                if (child.isVisible()) {
                    // A height hint of -1 leaves the child's height unconstrained, so each row
                    // reports its natural height for the given width hint.
                    Dimension size = child.getPreferredSize(wHint, -1);
                    s.width = Math.max(s.width, size.width);
                    s.height += size.height;
                }
            }
            return s;
        }

        public void layout(IFigure container) {
            Rectangle r = container.getClientArea();
            int x = r.x;
            int y = r.y;
            List children = container.getChildren();
            for (int i = 0; i < children.size(); i++) {
                IFigure child = (IFigure) children.get(i);
                if (child.isVisible()) {
                    // Each child gets its own preferred width, not the container's width. The
                    // client width is passed only as a hint.
                    Dimension size = child.getPreferredSize(r.width, -1);
                    child.setBounds(new Rectangle(x, y, size.width, size.height));
                    y += size.height;
                }
            }
        }
    }

    /**
     * Places the title layer above the child container. The children are indented 17 pixels under
     * the title unless the viewer is in flat mode or this row's title is hidden. An invisible
     * container reports 0x0.
     */
    private class TaskTreeLayout extends AbstractHintLayout {

        protected Dimension calculatePreferredSize(IFigure container, int wHint,
                int hHint) {
            Dimension size = new Dimension();
            if (container.isVisible()) {
                if (titleLayer.isVisible()) {
                    Dimension titleSize = titleLayer.getPreferredSize();
                    size.width += titleSize.width;
                    size.height += titleSize.height;
                }
                if (childContainer.isVisible()) {
                    Dimension childSize = childContainer.getPreferredSize();
                    // Must match the placement rule in layout below, or the preferred width and
                    // the actual bounds disagree.
                    if ("flat".equals(getViewerMode())
                            || !titleLayer.isVisible()) {
                        size.width = Math.max(size.width, childSize.width);
                    } else {
                        size.width = Math.max(size.width,
                                childSize.width + 17);
                    }
                    size.height += childSize.height;
                }


                // The width is capped at the total column width, so an indented content of 620
                // pixels with columns summing to 500 reports 500.
                int sum = getWidthsSupport().sum();
                size.width = size.width > sum ? sum : size.width;
            }
            return size;
        }

        public void layout(IFigure container) {
            Rectangle r = container.getClientArea();
            Dimension titleSize = titleLayer.getPreferredSize();

            int x = r.x;
            int y = r.y;

            // The title layer always spans from x to the total column width, even while it is
            // hidden. Its height is its preferred height.
            titleLayer.setBounds(new Rectangle(x, y,
                    getWidthsSupport().sum() - x, titleSize.height));

            if (childContainer.isVisible()) {
                Dimension childSize = childContainer.getPreferredSize();
                if (titleLayer.isVisible()) {
                    // The child rows start below the title only when the title is shown. Otherwise
                    // they take its place at the top.
                    y = y + titleSize.height;
                }
                // In flat mode the rows are pinned to x = 0, ignoring both the client-area origin
                // and the indentation, so every level lines up in one column.
                if ("flat".equals(getViewerMode())) {
                    childContainer.setBounds(
                            new Rectangle(0, y, childSize.width,
                                    childSize.height));
                } else if (!titleLayer.isVisible()) {
                    childContainer.setBounds(
                            new Rectangle(x, y, childSize.width,
                                    childSize.height));
                } else {
                    childContainer.setBounds(new Rectangle(
                            x + 17, y, childSize.width,
                            childSize.height));
                }
            }
        }
    }

    /**
     * Lays out the chevron and the column labels inside the title layer from the column widths. It
     * reads shouldChevronVisible, which updateView sets, and can itself hide the chevron when the
     * first column is too narrow.
     */
    private class TaskTreeTitleLayout extends AbstractHintLayout {

        /**
         * Keeps the constraint given for each child, the column key added in createItems, so
         * getConstraint can return it. The base layout does not keep it.
         */
        private Map<IFigure, Object> constraints = new HashMap<IFigure, Object>();

        protected Dimension calculatePreferredSize(IFigure container, int wHint,
                int hHint) {
            // The width from the hint is replaced at once by the total column width. The height is
            // the row height plus 7 pixels of padding.
            Dimension size = new Dimension(Math.max(wHint, 0), HEIGHT + 7);
            size.width = getWidthsSupport().sum();
            return size;
        }

        public void layout(IFigure container) {
            Rectangle r = container.getClientArea();
            Dimension chevronSize = chevron.getPreferredSize();

            int x = r.x;
            int y = r.y + 3;

            // The chevron sits 3 pixels below the top, then is offset by half of what HEIGHT has
            // beyond 12 pixels, plus one. With HEIGHT 15 that is 3/2 + 1 = 2, so it lands at r.y +
            // 5.
            chevron.setBounds(new Rectangle(x,
                    y + (HEIGHT - 12) / 2 + 1,
                    chevronSize.width, chevronSize.height));

            TaskTreeWidthsSupport widthsSupport = getWidthsSupport();
            // The layout may only hide a chevron that updateView wanted shown. Once the chevron
            // would reach the end of the first column it is hidden, so it never overlaps the next
            // column.
            if (shouldChevronVisible) {

                if (x + chevronSize.width >= widthsSupport.getWidth(0)) {
                    chevron.setVisible(false);
                } else {
                    chevron.setVisible(true);
                }
            }

            // The labels start 3 pixels after the chevron, 2 pixels higher than it, and 4 pixels
            // taller than it.
            x += chevronSize.width + 3;
            y -= 2;
            int height = chevronSize.height + 4;

            if ("flat".equals(getViewerMode())) {
                // Flat mode has no tree nesting, so the task label starts at a fixed 5 pixels
                // instead of after the chevron. Both branches stop one pixel before the end of the
                // first column.
                items[0].setBounds(new Rectangle(5, y,
                        widthsSupport.getWidth(0) - 5 - 1, height));

            } else {
                items[0].setBounds(new Rectangle(x, y,
                        widthsSupport.getWidth(0) - x - 1, height));

            }

            // The other columns start one pixel past widthsSupport.sum(i - 1), are one pixel
            // narrower than their column, and are 2 pixels taller than the task label, starting
            // one pixel higher.
            for (int i = 1; i < items.length; i++) {
                items[i].setBounds(new Rectangle(widthsSupport.sum(i - 1) + 1,
                        y - 1, widthsSupport.getWidth(i) - 1, height + 2));
            }

        }

        public void setConstraint(IFigure child, Object constraint) {
            super.setConstraint(child, constraint);
            constraints.put(child, constraint);
        }

        public Object getConstraint(IFigure child) {
            return constraints.get(child);
        }

    }

    /**
     * Point height of the task title font. The other column labels use one point less.
     */
    public static final int FONT_SIZE = 10;

    /**
     * The row height comes from the vertical screen DPI: 96 DPI gives (int)13.33 + 2 = 15 pixels,
     * and 144 DPI gives 22. Display.getCurrent() is non-null only on a UI thread, so this class
     * has to be first loaded there.
     */
    public static int HEIGHT = (int) (0.1388889F
            * Display.getCurrent().getDPI().y) + 2;

    /**
     * Role key under which the editable feedback is installed in the constructor.
     */
    public static final Object ROLE_EDITABLE = "task tree item editable role";

    private IFigure titleLayer = null;

    /**
     * One label per column, at the same index as the column in the widths support. Lookups by key
     * therefore go through widthsSupport.indexOf.
     */
    private RotatableWrapLabel[] items;

    private IFigure chevron = null;

    /**
     * Content pane for the child rows. updateView hides it while the task is folded.
     */
    private IFigure childContainer = null;

    private ICoreEventRegister eventRegister = null;

    private Control activeEditor;

    /**
     * Set by updateView to the chevron visibility that the model calls for. The title layout may
     * still hide the chevron for space, and isChevronVisible needs both to be true.
     */
    private boolean shouldChevronVisible;

    /**
     * Part from which the parent chain is walked to find the TaskTreeRootPart, and through it the
     * viewer and the column widths.
     */
    private IPart context;

    /**
     * Null when the two-argument constructor is used. Then there are no properties, and the
     * render-style listener is never installed.
     */
    private GanttViewer ganttViewer;

    /**
     * Managers that draw row backgrounds for this part. The constructor fills the list,
     * updateBackground drives it, and unregister empties it.
     */
    private List<IBackgroundManager> backgroundManagers = new ArrayList<IBackgroundManager>();

    /**
     * The context and model must be set before createFigure runs, because building the figure
     * reads the task and walks from context to the column widths.
     */
    public TaskTreeItemPart(IPart context, Object model) {
        this.context = context;
        setModel(model);
        setFigure(createFigure());
        installFeedback("selectable role", new TaskTreeItemSelectionFeedback());
        installFeedback(ROLE_EDITABLE, new TaskTreeItemEditableFeedback());

        installBackgroundManager(new BackgroundLineManager());
        installBackgroundManager(new BackgroundFigureManager());
    }

    public TaskTreeItemPart(IPart context, Object model,
            GanttViewer ganttViewer) {
        this(context, model);
        this.ganttViewer = ganttViewer;
    }

    public ITopic getTask() {
        return (ITopic) getModel();
    }

    public IFigure getTitleLayer() {
        return titleLayer;
    }

    /**
     * Returns the label of the "Task" column, or null when that column is not configured.
     * updateView casts the result without a null check.
     */
    public IFigure getTitle() {
        TaskTreeWidthsSupport widthsSupport = getWidthsSupport();
        if (widthsSupport.indexOf("Task") != -1) {
            return items[widthsSupport.indexOf("Task")];
        }
        return null;
    }

    public IFigure getChevron() {
        return chevron;
    }

    public IFigure getContentPane() {
        return childContainer;
    }

    /**
     * Builds the part's figure tree: a root layer holding the title layer, which holds the chevron
     * and the labels, and then the child container.
     */
    protected IFigure createFigure() {
        Figure figure = new Layer();
        figure.setLayoutManager(new TaskTreeLayout());

        titleLayer = new Layer();
        titleLayer.setLayoutManager(new TaskTreeTitleLayout());
        figure.add(titleLayer);

        chevron = createChevronFigure();
        titleLayer.add(chevron);

        createItems(titleLayer);

        childContainer = createChildContainerFigure();
        childContainer.setLayoutManager(new SubTaskContainerLayout());
        figure.add(childContainer);

        String viewerMode = getViewerMode();

        // Outside "allTopics" mode the whole row is hidden when neither the topic nor its subtree
        // has task info. In flat mode a topic whose task info is only in its subtree keeps its
        // children but hides its own title. updateView applies the same rule later, with
        // hierarchical mode added.
        if (!"allTopics".equals(viewerMode)
                && !TaskInfoUtils.hasCascadeTaskInfo(getTask())) {
            figure.setVisible(false);
        } else {
            figure.setVisible(true);
            if ("flat".equals(viewerMode)
                    && !TaskInfoUtils.hasTaskInfo(getTask())) {
                titleLayer.setVisible(false);
            } else {
                titleLayer.setVisible(true);
            }
        }

        return figure;
    }

    public TaskTreeWidthsSupport getWidthsSupport() {
        return getTaskTreeViewer().getWidthsSupport();
    }

    /**
     * Walks up from the context until it reaches a TaskTreeRootPart. Such an ancestor has to
     * exist, or the walk runs off the top of the chain.
     */
    public TaskTreeViewer getTaskTreeViewer() {
        IPart parent = context;
        while (!(parent instanceof TaskTreeRootPart)) {
            parent = parent.getParent();
        }
        return (TaskTreeViewer) ((TaskTreeRootPart) parent).getViewer();
    }

    /**
     * Creates one label per configured column key and adds it with the key as constraint, which
     * TaskTreeTitleLayout records.
     */
    private void createItems(IFigure parent) {
        TaskTreeWidthsSupport widthsSupport = getWidthsSupport();
        items = new RotatableWrapLabel[widthsSupport.getSize()];
        for (int i = 0; i < widthsSupport.getSize(); i++) {
            String key = widthsSupport.getKey(i);
            if ("Task".equals(key)) {
                items[i] = createTitleFigure();
            } else if ("Start".equals(key)) {
                items[i] = createStartFigure();
            } else if ("End".equals(key)) {
                items[i] = createEndFigure();
            } else if ("Assignee".equals(key)) {
                items[i] = createAssigneeFigure();
            } else if ("Priority".equals(key)) {
                items[i] = createPriorityFigure();
            } else if ("Progress".equals(key)) {
                items[i] = createProgressFigure();
            }
            parent.add(items[i], key);
        }
    }

    private RotatableWrapLabel createTitleFigure() {
        RotatableWrapLabel label = new RotatableWrapLabel();
        label.setText(getTask().getTitleText());
        label.setTextAlignment(PositionConstants.LEFT);
        label.setAbbreviated(true);
        label.setSingleLine(true);
        // The title uses the default font at FONT_SIZE, while createLabel uses one point less for
        // the other columns.
        label.setFont(
                FontUtils.getNewHeight(JFaceResources.DEFAULT_FONT, FONT_SIZE));
        label.setForegroundColor(Colors.taskTreeItemTitle());
        return label;
    }

    private IFigure createChevronFigure() {
        return new ChevronFigure();
    }

    private RotatableWrapLabel createStartFigure() {
        RotatableWrapLabel start = createLabel(PositionConstants.LEFT);
        start.setText(getStartDate(getTask()));
        return start;
    }

    private RotatableWrapLabel createEndFigure() {
        RotatableWrapLabel end = createLabel(PositionConstants.LEFT);
        end.setText(getEndDate(getTask()));
        return end;
    }

    private RotatableWrapLabel createAssigneeFigure() {
        RotatableWrapLabel assignee = createLabel();
        assignee.setText(getAssignee(getTask()));
        return assignee;
    }

    private RotatableWrapLabel createPriorityFigure() {
        RotatableWrapLabel priority = createLabel();
        priority.setText(getPriority(getTask()));
        return priority;
    }

    private RotatableWrapLabel createProgressFigure() {
        RotatableWrapLabel progress = createLabel();
        progress.setText(getProgress(getTask()));
        return progress;
    }

    /**
     * Assignee, priority and progress are centred, while the dates are left-aligned through the
     * other overload.
     */
    private RotatableWrapLabel createLabel() {
        return createLabel(PositionConstants.CENTER);
    }

    private RotatableWrapLabel createLabel(int textAlign) {
        RotatableWrapLabel label = new RotatableWrapLabel();
        label.setTextAlignment(textAlign);
        label.setAbbreviated(true);
        label.setSingleLine(true);
        label.setFont(FontUtils.getNewHeight(JFaceResources.DEFAULT_FONT,
                FONT_SIZE - 1));
        label.setForegroundColor(ColorConstants.gray);
        return label;
    }

    /**
     * Formats the start date in medium style for the default locale. Null means there is no date,
     * leaving the label without text.
     */
    private String getStartDate(ITopic topic) {
        DateInfo start = TaskInfoUtils.calculateStartDateInfo(topic);
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault());
        return start != null && start.date != null
                ? formatter.format(start.date.getTime()) : null;
    }

    private String getEndDate(ITopic topic) {
        DateInfo end = TaskInfoUtils.calculateEndDateInfo(topic);
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault());
        return end != null && end.date != null
                ? formatter.format(end.date.getTime()) : null;
    }

    /**
     * Assignee text is the topic's "assigned-to" task-info content.
     */
    private String getAssignee(ITopic topic) {
        return TaskInfoUtils.getContent(topic, "assigned-to");
    }

    /**
     * Shows only the last character of the priority marker's name, so a marker named "priority-3"
     * shows "3". Null when the topic has no priority marker.
     */
    private String getPriority(ITopic topic) {
        IMarker marker = TaskInfoUtils.findMarker(topic, "priorityMarkers");
        return marker == null ? null : marker.getName()
                .substring(marker.getName().length() - 1);
    }

    /**
     * Values outside 0 to 100 give null, so -1 leaves the label without text and 40 shows "40%".
     */
    private String getProgress(ITopic topic) {
        int progress = TaskInfoUtils.calculateProgress(topic);
        return progress >= 0 && progress <= 100
                ? String.valueOf(progress) + "%" : null;
    }

    private IFigure createChildContainerFigure() {
        return new Layer();
    }

    public boolean isFolded() {
        return ((GanttEditDomain) getSite().getDomain()).getConfigurations()
                .isFolded(getTask());
    }

    /**
     * Registers this part for its model and main figure. unregister undoes this in reverse order
     * and also disposes the background managers.
     */
    protected void register() {
        super.register();
        registerModel(getModel());
        registerFigure(getMainFigure());
    }

    protected void unregister() {
        unregisterFigure(getMainFigure());
        unregisterModel(getModel());
        uninstallBackgroundManagers();
        super.unregister();
    }

    /**
     * getAllChildren is used, so every child topic can become a child row, whatever its kind.
     */
    protected Object[] getModelChildren(Object model) {
        ITopic task = (ITopic) model;
        return task.getAllChildren().toArray();
    }

    /**
     * One CoreEventRegister per model collects the subscriptions, so uninstallModelListeners can
     * drop them all at once.
     */
    protected void installModelListeners() {
        super.installModelListeners();
        Object m = getModel();
        eventRegister = new CoreEventRegister(m, this);
        registerCoreEvents(m, eventRegister);
    }

    /**
     * These six event types are the ones handleCoreEvent dispatches.
     */
    protected void registerCoreEvents(Object source,
            ICoreEventRegister register) {
        register.register("topicAdd");
        register.register("topicRemove");
        register.register("titleText");
        register.register("taskInfoChange");
        register.register("markerRefAdd");
        register.register("markerRefRemove");
    }

    protected void uninstallModelListeners() {
        if (eventRegister != null) {
            eventRegister.unregisterAll();
            // Clearing the field makes a second uninstall do nothing.
            eventRegister = null;
        }
        super.uninstallModelListeners();
    }

    /**
     * Core events may arrive on any thread, so the work runs through syncExec on the UI thread and
     * blocks the sender until it is done. Nothing happens when the viewer control is missing or
     * disposed.
     */
    public void handleCoreEvent(final CoreEvent event) {
        Control control = getSite().getViewerControl();
        if (control != null && !control.isDisposed()) {
            control.getDisplay().syncExec(new Runnable() {
                public void run() {
                    String type = event.getType();
                    if ("topicAdd".equals(type)
                            || "topicRemove".equals(type)) {
                        // Adding or removing a child changes the chevron and the cascade
                        // visibility of every ancestor, so all of them get a full updateView with
                        // null.
                        refresh();
                        updateParent(null);
                    } else if ("titleText".equals(type)) {
                        update("titleText");
                    } else if ("taskInfoChange".equals(type)) {
                        // Task-info changes can also change what ancestors show, such as cascade
                        // visibility, so the same property is passed up the chain.
                        update(event.getTarget());
                        updateParent(event.getTarget());
                    } else if ("markerRefAdd".equals(type)
                            || "markerRefRemove".equals(type)) {
                        update(event.getTarget());
                    }
                }
            });
        }
    }

    /**
     * Recurses up the chain of TaskTreeItemPart ancestors and stops at the first parent of another
     * type, normally the root part.
     */
    private void updateParent(Object target) {
        if (getParent() instanceof TaskTreeItemPart) {
            TaskTreeItemPart parent = (TaskTreeItemPart) getParent();
            parent.updateView(target);
            parent.updateParent(target);
        }
    }

    protected void declareEditPolicies(IRequestHandler reqHandler) {
        super.declareEditPolicies(reqHandler);
        reqHandler.installEditPolicy("selectable role",
                TaskTreeItemSelectablePolicy.getInstance());
        reqHandler.installEditPolicy("extendable role",
                NullEditPolicy.getInstance());
    }

    /**
     * A null property means a full refresh. Otherwise only the labels tied to that property are
     * recomputed. Visibility and revalidation run every time.
     */
    protected void updateView(Object property) {
        ITopic task = getTask();
        String viewerMode = getViewerMode();
        TaskTreeWidthsSupport widthsSupport = getWidthsSupport();
        if (property == null) {
            // The chevron shows in "allTopics" mode when the topic has attached, detached or
            // summary children. In "hierarchical" mode it shows when the topic has task info and
            // hasCascadeTaskInfo2 holds. It is hidden in every other case.
            getChevron()
                    .setVisible(
                            ("allTopics".equals(viewerMode)
                                    && (task.hasChildren(ITopic.ATTACHED)
                                            || task.hasChildren(ITopic.DETACHED)
                                            || task.hasChildren(ITopic.SUMMARY)))
                                    || ("hierarchical".equals(viewerMode)
                                            && TaskInfoUtils
                                                    .hasTaskInfo(task)
                                            && TaskInfoUtils
                                                    .hasCascadeTaskInfo2(
                                                            task)));

            // Keeps the model's decision, because the title layout may hide the chevron later when
            // the first column is too narrow.
            if (getChevron().isVisible()) {
                shouldChevronVisible = true;
            } else {
                shouldChevronVisible = false;
            }
        }

        if (property == null || "titleText".equals(property)) {
            ((ITextFigure) getTitle()).setText(getTitleText(task));
        }

        if (property == null || "topicFolded".equals(property)) {
            boolean folded = ((GanttEditDomain) getSite().getDomain())
                    .getConfigurations().isFolded(task);
            ((ChevronFigure) getChevron()).setFolded(folded);
            // Hiding the content pane removes the child rows from the layout, since the layouts
            // skip invisible figures.
            getContentPane().setVisible(!folded);
        }

        if (property == null || "start-date".equals(property)
                || "duration".equals(property)
                || "end-date".equals(property)
                || "predecessors".equals(property)
                || "check-point".equals(property)) {
            if (widthsSupport.indexOf("Start") != -1) {
                ((ITextFigure) items[widthsSupport.indexOf("Start")])
                        .setText(getStartDate(task));
            }
            if (widthsSupport.indexOf("End") != -1) {
                ((ITextFigure) items[widthsSupport.indexOf("End")])
                        .setText(getEndDate(task));
            }
        }

        // Any property starting with "priority" refreshes both the assignee and the priority
        // labels.
        if (property == null || "assigned-to".equals(property) || (property instanceof String
                && ((String) property).startsWith("priority"))) {
            if (widthsSupport.indexOf("Assignee") != -1) {
                ((ITextFigure) items[widthsSupport.indexOf("Assignee")])
                        .setText(getAssignee(task));
            }
            if (widthsSupport.indexOf("Priority") != -1) {
                ((ITextFigure) items[widthsSupport.indexOf("Priority")])
                        .setText(getPriority(task));
            }
        }

        // Progress is recomputed for null and for any property starting with "task-".
        if (property == null || (property instanceof String
                && ((String) property).startsWith("task-"))) {
            if (widthsSupport.indexOf("Progress") != -1) {
                ((ITextFigure) items[widthsSupport.indexOf("Progress")])
                        .setText(getProgress(task));
            }
        }

        ITopic topic = getTask();

        // Same visibility rule as createFigure, but here hierarchical mode also hides the title of
        // a topic without its own task info.
        if (!"allTopics".equals(viewerMode)
                && !TaskInfoUtils.hasCascadeTaskInfo(topic)) {
            getFigure().setVisible(false);
        } else {
            getFigure().setVisible(true);
            if ("flat".equals(viewerMode) || "hierarchical".equals(viewerMode)) {
                if (!TaskInfoUtils.hasTaskInfo(topic)) {
                    titleLayer.setVisible(false);
                } else {
                    titleLayer.setVisible(true);
                }
            } else {
                titleLayer.setVisible(true);
            }
        }

        // The title layer is revalidated after every change, so the new texts and visibility are
        // laid out again.
        titleLayer.revalidate();
    }

    public void setActiveEditor(Control activeEditor) {
        this.activeEditor = activeEditor;
    }

    /**
     * The editor is disposed later on the UI event loop. This must be called on a UI thread, since
     * Display.getCurrent() is null elsewhere.
     */
    public void closeEditor() {
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                if (activeEditor != null && !activeEditor.isDisposed()) {
                    activeEditor.dispose();
                    activeEditor = null;
                }
            }
        });
    }

    protected String getTitleText(ITopic task) {
        // Each line break becomes one space. "\r\n" is tried first, so "a\r\nb" gives "a b" and
        // not "a  b".
        return task.getTitleText().replaceAll("\r\n|\r|\n", " "); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

    }

    /**
     * Read again on every call, so a changed preference takes effect at the next layout or update.
     * Null or empty falls back to "allTopics".
     */
    private String getViewerMode() {
        String viewerMode = GanttPlugin.getDefault().getPreferenceStore()
                .getString("org.fenbevo.ui.gantt.radioState.viewerMode");
        return viewerMode == null || "".equals(viewerMode) ? "allTopics"
                : viewerMode;
    }

    /**
     * The title layer is the host figure, so isHostFigureVisible is true only when both the row
     * and its title are visible.
     */
    public IFigure getHostFigure() {
        return getTitleLayer();
    }

    public boolean isHostFigureVisible() {
        IFigure layer = getFigure();
        IFigure hostFigure = getHostFigure();
        if (layer.isVisible() && hostFigure.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Backgrounds are updated after the base update, so they follow the new state.
     */
    public void update(Object property) {
        super.update(property);
        updateBackground();
    }

    public void refresh() {
        super.refresh();
        updateBackground();
    }

    /**
     * Recurses through the nested item parts, updating each background after its base update.
     */
    protected void updateChildren(Object property) {
        super.updateChildren(property);
        List<IPart> parts = getChildren();
        for (IPart part : parts) {
            if (part instanceof TaskTreeItemPart) {
                ((TaskTreeItemPart) part).updateBackground();
                ((TaskTreeItemPart) part).updateChildren(property);
            }
        }
    }

    private void installBackgroundManager(
            IBackgroundManager backgroundManager) {
        if (backgroundManager == null) {
            return;
        }
        backgroundManager.setHost(this);
        backgroundManagers.add(backgroundManager);
    }

    /**
     * Iterates over a copy, because uninstallBackgroundManager removes entries from the list. When
     * the list has fewer than two entries, toArray fills the array's extra slot with null, and
     * uninstallBackgroundManager skips it.
     */
    private void uninstallBackgroundManagers() {
        IBackgroundManager[] managerArray = backgroundManagers
                .toArray(new IBackgroundManager[2]);
        for (int i = 0; i < managerArray.length; i++) {
            uninstallBackgroundManager(managerArray[i]);
        }
    }

    private void uninstallBackgroundManager(
            IBackgroundManager backgroundManager) {
        if (backgroundManager == null) {
            return;
        }
        backgroundManagers.remove(backgroundManager);
        backgroundManager.dispose();
        backgroundManager = null;
    }

    private void updateBackground() {
        for (IBackgroundManager backgroundManager : backgroundManagers) {
            backgroundManager.update();
        }
    }

    /**
     * True only when the model calls for a chevron and the layout has not hidden it for lack of
     * space.
     */
    public boolean isChevronVisible() {
        if (getChevron().isVisible() && shouldChevronVisible) {
            return true;
        }

        return false;
    }

    /**
     * Listens to the "renderTextAsPath" property only while active. onDeactivated removes the same
     * listener.
     */
    protected void onActivated() {
        super.onActivated();
        if (getProperties() != null) {
            getProperties().addPropertyChangeListener("renderTextAsPath", this);
        }
    }

    protected void onDeactivated() {
        if (getProperties() != null) {
            getProperties().removePropertyChangeListener("renderTextAsPath", this);
        }
        super.onDeactivated();
    }

    private Properties getProperties() {
        return ganttViewer != null ? ganttViewer.getProperties() : null;
    }

    /**
     * Reads the current stored value instead of the event's new value, and applies render style 1
     * (true) or 0 (false) to every column label.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (getProperties() == null) {
            return;
        }
        boolean useAdvancedRenderer = getProperties().getBoolean("renderTextAsPath", false);
        for (RotatableWrapLabel item : items) {
            item.setRenderStyle(useAdvancedRenderer ? 1 : 0);
        }
    }

}
