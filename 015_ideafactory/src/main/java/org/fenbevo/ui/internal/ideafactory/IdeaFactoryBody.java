/*
 * Builds a horizontally scrolling row of idea-group viewers for a mind map's root topic, with one
 * column per group stored in the root topic's extension and one more for ideas outside any group.
 * createControl must run before setInput, because update and track use control. setInput stores
 * the map, listens to the root topic for group add, delete and reorder events, and rebuilds the
 * viewers, which every such event does again. Dragging a group title moves an insert marker
 * through track, and mouse-up runs reorderGroup, which executes a command on the source editor's
 * stack. The current viewer list is published in the shared Properties under "ideaFactoryViewers"
 * and cleared on dispose.
 */
package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.mindmap.IMindMap;

public class IdeaFactoryBody implements ICoreEventListener {

    /**
     * Outer composite created by createControl; update adds content into it and track reads its
     * shell bounds.
     */
    private Control control;

    private IMindMap mindmap;

    private ICoreEventRegister register;

    /**
     * The ScrolledComposite from createContent; it is disposed and replaced on every update, so
     * viewers never outlive one rebuild.
     */
    private Control content;

    /**
     * Editor whose command stack runs the add and reorder commands; while it is null,
     * createIdeaGroup and reorderGroup change nothing.
     */
    private IGraphicalEditor sourceEditor;

    /**
     * Zero means no size has been set, and updateFontSize then leaves the viewers alone.
     */
    private int ideaFontHeight;

    /**
     * Index of the viewer whose title is being dragged, or -1 when no drag is in progress.
     */
    private int sourceIndex = -1;

    /**
     * Gap index from 0 to the viewer count where the dragged group would land, or -1 when no
     * marker is shown.
     */
    private int insertIndex = -1;

    /**
     * One marker per gap, indexed by gap: each viewer's left marker plus the last viewer's right
     * marker, so there is one more entry than there are viewers.
     */
    private List<Control> insertFeedbacks = new ArrayList<Control>();

    /**
     * The marker currently visible, or null; track keeps at most one shown at a time.
     */
    private Control insertFeedback = null;

    private boolean dragging = false;

    private List<IdeaFactoryViewer> ideaFactoryViewers = new ArrayList<IdeaFactoryViewer>();

    private Properties properties;

    public IdeaFactoryBody(Properties properties) {
        this.properties = properties;
    }

    public Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(composite.getParent().getBackground());
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 10;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoutData);
        this.control = composite;
        // Releases the core event registration and withdraws the published viewer list when the
        // widget goes away.
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                unregisterCoreEvent();
                properties.set("ideaFactoryViewers", null); //$NON-NLS-1$
            }
        });
        return this.control;
    }

    /**
     * Wraps a one-row grid of viewers in a horizontally scrolling composite; packing on resize
     * lets the content recompute its natural size.
     */
    private Control createContent(Composite parent) {
        ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL);
        sc.setBackground(sc.getParent().getBackground());
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        sc.setLayoutData(layoutData);
        sc.setExpandVertical(true);
        sc.setExpandHorizontal(true);
        addHorizontalScrollSupport(sc);

        final Composite content = new Composite(sc, SWT.NONE);
        content.setBackground(content.getParent().getBackground());
        final GridLayout layout = new GridLayout();
        layout.makeColumnsEqualWidth = true;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 0;
        content.setLayout(layout);
        sc.setContent(content);
        sc.getHorizontalBar().setIncrement(17);
        sc.setShowFocusedControl(true);
        sc.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                content.pack();
            }
        });

        createIdeaFactoryViewers(content);

        // Set after the viewers exist so each viewer takes its own column in a single row.
        layout.numColumns = ideaFactoryViewers.size();
        // Minimum width is spacing between columns plus every viewer's minimum width; three
        // viewers at minimumWidth 200 give 0 + 10 * 2 + 600 = 620, so narrower sizes scroll. The
        // margins are all zero here.
        int minWidth = layout.marginWidth + layout.marginLeft
                + layout.marginRight
                + layout.horizontalSpacing * (ideaFactoryViewers.size() - 1);
        for (IdeaFactoryViewer factoryViewer : ideaFactoryViewers) {
            Composite viewerComposite = factoryViewer.getComposite();
            if (viewerComposite.getLayoutData() instanceof GridData) {
                minWidth += ((GridData) viewerComposite.getLayoutData()).minimumWidth;
            }
        }
        sc.setMinWidth(minWidth);
        sc.setMinHeight(-1);
        return sc;
    }

    /**
     * Adds horizontal wheel scrolling only on Windows.
     */
    private void addHorizontalScrollSupport(final ScrolledComposite sc) {
        if (Util.isWindows()) {
            sc.addListener(SWT.MouseHorizontalWheel, new Listener() {
                public void handleEvent(Event event) {
                    if (sc.isDisposed())
                        return;
                    int offset = event.count;
                    // The step grows faster than the wheel count and reverses its sign: count 4
                    // gives -8 and count -9 gives 27.
                    offset = -(int) (Math.sqrt(Math.abs(offset)) * offset);
                    Point origin = sc.getOrigin();
                    sc.setOrigin(origin.x + offset, origin.y);
                }
            });
        }
    }

    /**
     * Shows one titled viewer per group when there would be more than one viewer; for example, two
     * groups plus ungrouped ideas give three. Otherwise it shows a single untitled viewer fed the
     * sole group, the root topic, or null when there are neither groups nor ungrouped ideas.
     */
    private void createIdeaFactoryViewers(Composite content) {
        List<ITopicExtensionElement> groups = getIdeaFactoryGroups();
        ITopic topic = this.mindmap.getSheet().getRootTopic();
        boolean showNoGroupViewer = IdeaUtils.getNoGroupIdeas(topic).size() > 0;
        int noGroupViewerCount = (showNoGroupViewer) ? 1 : 0;
        if ((groups.size() + noGroupViewerCount) > 1) {
            for (ITopicExtensionElement groupExtension : groups) {
                IdeaFactoryViewer factoryViewer = new IdeaFactoryViewer(
                        content, true);
                factoryViewer
                        .setContentProvider(new ArrayContentProvider());

                factoryViewer.setInput(groupExtension);
                ideaFactoryViewers.add(factoryViewer);
            }
            if (showNoGroupViewer) {
                IdeaFactoryViewer factoryViewer = new IdeaFactoryViewer(
                        content, true);
                factoryViewer
                        .setContentProvider(new ArrayContentProvider());
                factoryViewer
                        .setCreatedGroupName(getCreatedGroupName());
                factoryViewer.setInput(topic);
                ideaFactoryViewers.add(factoryViewer);
            }
        } else {
            IdeaFactoryViewer factoryViewer = new IdeaFactoryViewer(content,
                    false);
            factoryViewer
                    .setContentProvider(new ArrayContentProvider());
            Object input = null;
            if (groups.size() == 1)
                input = groups.get(0);
            else if (showNoGroupViewer) {
                input = topic;
                factoryViewer
                        .setCreatedGroupName(getCreatedGroupName());
            }
            factoryViewer.setInput(input);
            ideaFactoryViewers.add(factoryViewer);
        }
        // Font and drag support need the finished viewer list, and the list is then published.
        updateFontSize();
        addTitleDragSupport();
        updateProperties();
    }

    /**
     * Publishes a copy, so later clearing of ideaFactoryViewers does not change the list that
     * readers already hold.
     */
    private void updateProperties() {
        properties.set("ideaFactoryViewers", //$NON-NLS-1$
                new ArrayList<IdeaFactoryViewer>(ideaFactoryViewers));
    }

    /**
     * Reordering needs at least two viewers, so a single viewer gets no markers and no drag
     * listeners.
     */
    private void addTitleDragSupport() {
        insertFeedbacks.clear();
        if (ideaFactoryViewers.size() <= 1)
            return;

        for (int i = 0; i < ideaFactoryViewers.size(); i++) {
            insertFeedbacks.add(ideaFactoryViewers.get(i)
                    .getLeftInsertFeedback());
            if (i == ideaFactoryViewers.size() - 1) {
                insertFeedbacks.add(ideaFactoryViewers.get(i)
                        .getRightInsertFeedback());
            }
        }

        for (int groupIndex = 0; groupIndex < ideaFactoryViewers.size(); groupIndex++) {
            IdeaFactoryViewer viewer = ideaFactoryViewers.get(groupIndex);
            final Label groupTitle = viewer.getGroupTitle();
            // The final copy lets the listeners below capture this viewer's index.
            final int i = groupIndex;
            if (groupTitle != null) {
                groupTitle.addDragDetectListener(new DragDetectListener() {
                    public void dragDetected(DragDetectEvent e) {
                        sourceIndex = i;
                        dragging = true;
                        track(((Control) e.widget).toDisplay(e.x, e.y));
                        groupTitle.getShell().setCursor(
                                groupTitle.getDisplay().getSystemCursor(
                                        SWT.CURSOR_HAND));
                    }
                });
                // The title's parent also starts a drag, so pressing anywhere in the header area
                // works.
                groupTitle.getParent().addDragDetectListener(
                        new DragDetectListener() {
                            public void dragDetected(DragDetectEvent e) {
                                sourceIndex = i;
                                dragging = true;
                                track(((Control) e.widget).toDisplay(e.x, e.y));
                                groupTitle.getShell().setCursor(
                                        groupTitle.getDisplay().getSystemCursor(
                                                SWT.CURSOR_HAND));
                            }
                        });

                // Display-wide filters keep tracking after the pointer leaves the title. Each
                // title adds its own pair, so several run per event; the dragging and sourceIndex
                // checks make every one after the first return early.
                final Listener mouseMoveFilter = new Listener() {
                    public void handleEvent(Event e) {
                        if (groupTitle.isDisposed())
                            return;

                        if (!dragging)
                            return;
                        track(((Control) e.widget).toDisplay(e.x, e.y));
                    }
                };
                groupTitle.getDisplay().addFilter(SWT.MouseMove,
                        mouseMoveFilter);

                final Listener mouseUpFilter = new Listener() {
                    public void handleEvent(Event event) {
                        if (groupTitle.isDisposed())
                            return;
                        if (sourceIndex == -1)
                            return;

                        // A reorder is attempted only when a marker was shown, meaning the pointer
                        // reached a viewer during the drag.
                        if (insertFeedback != null) {
                            insertFeedback.setVisible(false);
                            insertFeedback = null;
                            reorderGroup();
                            insertIndex = -1;
                        }
                        sourceIndex = -1;
                        dragging = false;
                        if (Display.getCurrent().getActiveShell() != null)
                            Display.getCurrent().getActiveShell().setCursor(null);
                    }
                };
                groupTitle.getDisplay().addFilter(SWT.MouseUp, mouseUpFilter);
                // The display filters outlive the title unless removed here; removing them also
                // resets any drag cursor.
                groupTitle.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        groupTitle.getDisplay().removeFilter(SWT.MouseMove,
                                mouseMoveFilter);
                        groupTitle.getDisplay().removeFilter(SWT.MouseUp,
                                mouseUpFilter);
                        if (groupTitle.getDisplay().getActiveShell() != null)
                            groupTitle.getDisplay().getActiveShell().setCursor(null);
                    }
                });
            }
        }
    }

    /**
     * Ignores points outside the shell, then finds the viewer whose horizontal span contains the
     * point. The left two thirds pick the gap before it, and the rest picks the gap after it. With
     * x 100 and width 300, the threshold is 300, so 250 selects i and 350 selects i + 1. The
     * marker switches only when the gap changes.
     */
    private void track(Point toDisplay) {
        if (this.control.isDisposed())
            return;

        Rectangle shellBound = control.getShell().getBounds();
        if (!shellBound.contains(toDisplay))
            return;

        for (int i = 0; i < ideaFactoryViewers.size(); i++) {
            IdeaFactoryViewer viewer = ideaFactoryViewers.get(i);
            Control control = viewer.getComposite();
            Rectangle bounds = control.getBounds();
            Point toControl = control.getParent().toControl(toDisplay);
            if (toControl.x < bounds.x
                    || toControl.x > bounds.x + bounds.width)
                continue;

            int targetIndex = -1;
            if (toControl.x <= bounds.x
                    + (int) (0.6666666666666666 * bounds.width)) {
                targetIndex = i;
            } else {
                targetIndex = i + 1;
            }
            Control newInsertFeedback = insertFeedbacks.get(targetIndex);
            if (newInsertFeedback != insertFeedback) {
                if (insertFeedback != null) {
                    insertFeedback.setVisible(false);
                }
                insertFeedback = newInsertFeedback;
                insertFeedback.setVisible(true);
                insertIndex = targetIndex;
                return;
            }
        }
    }

    /**
     * Gaps sourceIndex and sourceIndex + 1 are the group's own edges, so dropping there leaves the
     * order unchanged and does nothing.
     */
    private void reorderGroup() {
        if (sourceIndex == -1 || insertIndex == -1
                || insertIndex == sourceIndex || insertIndex == sourceIndex + 1)
            return;

        checkGroup();
        List<ITopicExtensionElement> groups = getIdeaFactoryGroups();
        ITopicExtensionElement sourceElement = ideaFactoryViewers.get(
                sourceIndex).getGroupElement();
        // Moving left removes first, then inserts: D from 3 to gap 1 in [A,B,C,D] gives [A,D,B,C].
        // Moving right inserts first so the source index stays valid: A from 0 to gap 3 gives
        // [A,B,C,A,D], then [B,C,A,D].
        if (insertIndex < sourceIndex) {
            groups.remove(sourceIndex);
            groups.add(insertIndex, sourceElement);
        } else {
            groups.add(insertIndex, sourceElement);
            groups.remove(sourceIndex);
        }
        if (this.mindmap != null && this.sourceEditor != null) {
            ICommandStack commandStack = sourceEditor.getCommandStack();
            commandStack.execute(new ReorderIdeaGroupsCommand(this.mindmap
                    .getSheet().getRootTopic(), groups));
        }
    }

    /**
     * Reads the "group" children under "groups" in the root topic's idea-factory extension; it
     * returns a new empty list when there is no map, no extension or no "groups" element.
     */
    private List<ITopicExtensionElement> getIdeaFactoryGroups() {
        if (this.mindmap != null) {
            ITopic rootTopic = this.mindmap.getSheet().getRootTopic();
            ITopicExtension ext = rootTopic
                    .getExtension("org.fenbevo.ui.ideafactory"); //$NON-NLS-1$
            if (ext != null) {
                ITopicExtensionElement content = ext.getContent();
                ITopicExtensionElement groupParentElement = (ITopicExtensionElement) content
                        .getFirstChild("groups"); //$NON-NLS-1$
                if (groupParentElement != null) {
                    List<ITopicExtensionElement> elements = groupParentElement
                            .getChildren("group"); //$NON-NLS-1$
                    return elements;
                }
            }
        }
        return new ArrayList<ITopicExtensionElement>();
    }

    /**
     * The map must be non-null, since registerCoreEvent reads its sheet at once.
     */
    public void setInput(IMindMap mindmap) {
        this.mindmap = mindmap;
        registerCoreEvent();
        this.update();
    }

    /**
     * Redraw is suspended while the old content is disposed and rebuilt. An empty list is
     * published in between, so readers never see viewers from the old content.
     */
    private void update() {
        control.setRedraw(false);
        if (content != null)
            content.dispose();
        ideaFactoryViewers.clear();
        updateProperties();
        content = createContent((Composite) control);
        ((Composite) control).layout();
        control.setRedraw(true);
    }

    /**
     * An existing register is emptied and reused, so repeated setInput calls do not stack up
     * listeners.
     */
    private void registerCoreEvent() {
        ITopic centralTopic = this.mindmap.getSheet().getRootTopic();
        if (register != null) {
            register.unregisterAll();
        } else {
            register = new CoreEventRegister(this);
        }
        if (centralTopic != null && centralTopic instanceof ICoreEventSource) {
            register.setNextSource((ICoreEventSource) centralTopic);
            register.register("ideaGroupAdded"); //$NON-NLS-1$
            register.register("ideaGroupDeleted"); //$NON-NLS-1$
            register.register("ideaGroupReorder"); //$NON-NLS-1$
        }
    }

    private void unregisterCoreEvent() {
        if (register != null) {
            register.unregisterAll();
            register = null;
        }
    }

    /**
     * Every event rebuilds the content, and the scroll origin is saved first. A new group is
     * scrolled into view and its title is opened for editing. After a deletion, the old origin is
     * clamped to the scrollbar maximum and restored. A reorder only rebuilds, so scrolling starts
     * from the new content's initial origin.
     */
    public void handleCoreEvent(CoreEvent event) {
        if (content == null || content.isDisposed())
            return;

        Point origin = ((ScrolledComposite) content).getOrigin();
        this.update();
        if ("ideaGroupAdded".equals(event.getType())) { //$NON-NLS-1$
            ITopicExtensionElement group = (ITopicExtensionElement) event
                    .getTarget();
            for (IdeaFactoryViewer viewer : ideaFactoryViewers) {
                if (viewer.getGroupElement() == group) {
                    ((ScrolledComposite) content).showControl(viewer
                            .getComposite());
                    viewer.startEditingGroupTitle();
                }
            }
            return;
        } else if ("ideaGroupDeleted".equals(event.getType())) { //$NON-NLS-1$
            ScrolledComposite sc = ((ScrolledComposite) content);
            int maxValue = sc.getHorizontalBar().getMaximum();
            if (origin.x > maxValue) {
                origin.x = maxValue;
            }
            ((ScrolledComposite) content).setOrigin(origin);
        }
    }

    /**
     * With no groups yet, it creates groups numbered 1 and 2 in one compound command, so a single
     * undo removes both; otherwise it adds one group with an unused name.
     */
    public void createIdeaGroup() {
        if (this.mindmap == null || this.sourceEditor == null)
            return;

        ICommandStack commandStack = sourceEditor.getCommandStack();
        checkGroup();
        if (getIdeaFactoryGroups().size() == 0) {
            String group1Name = NLS.bind(
                    IdeaFactoryMessages.IdeaFactoryBody_Group_Name,
                    Integer.valueOf(1));
            String group2Name = NLS.bind(
                    IdeaFactoryMessages.IdeaFactoryBody_Group_Name,
                    Integer.valueOf(2));
            CompoundCommand cc = new CompoundCommand(new Command[] {
                    new AddIdeaGroupCommand(this.mindmap.getSheet()
                            .getRootTopic(), group1Name) });
            cc.append(new AddIdeaGroupCommand(mindmap.getSheet().getRootTopic(),
                    group2Name));
            cc.setLabel(IdeaFactoryMessages.AddIdeaGroupCommand_Name);
            commandStack.execute(cc);
        } else {
            String groupName = getCreatedGroupName();
            commandStack.execute(new AddIdeaGroupCommand(this.mindmap.getSheet()
                    .getRootTopic(), groupName));
        }
    }

    private void checkGroup() {
        for (IdeaFactoryViewer viewer : ideaFactoryViewers) {
            viewer.checkGroup();
        }
    }

    /**
     * Starts at the group count plus one and counts up past taken names; with two groups, one of
     * them already named with 3, the result uses 4.
     */
    private String getCreatedGroupName() {
        int index = getIdeaFactoryGroups().size() + 1;
        String name = NLS.bind(IdeaFactoryMessages.IdeaFactoryBody_Group_Name,
                Integer.valueOf(index));
        while (isGroupNameExist(name)) {
            index++;
            name = NLS.bind(IdeaFactoryMessages.IdeaFactoryBody_Group_Name,
                    Integer.valueOf(index));
        }
        return name;
    }

    private boolean isGroupNameExist(String groupName) {
        List<ITopicExtensionElement> groups = getIdeaFactoryGroups();
        for (ITopicExtensionElement group : groups) {
            // Exact, case-sensitive match on the group element's text.
            if (group.getTextContent().equals(groupName))
                return true;
        }
        return false;
    }

    public Control getControl() {
        return this.control;
    }

    public void setSourceEditor(IGraphicalEditor sourceEditor) {
        this.sourceEditor = sourceEditor;
    }

    /**
     * Storing the height lets viewers built by later rebuilds receive it through updateFontSize.
     */
    public void setIdeasFontSize(int height) {
        if (ideaFontHeight == height)
            return;

        ideaFontHeight = height;
        updateFontSize();
    }

    private void updateFontSize() {
        if (ideaFontHeight == 0)
            return;

        for (IdeaFactoryViewer viewer : ideaFactoryViewers) {
            viewer.setIdeasFontSize(ideaFontHeight);
        }
    }
}
