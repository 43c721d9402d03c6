/*
 * Shows one column of ideas as tiles and keeps them in step with the model. Setting the input
 * registers this viewer for idea events on the root topic, and each event rebuilds every tile
 * through refresh. Selection is kept only in the tiles' selected flags and read back through the
 * index-aligned tiles and ideas lists. Edits, pastes, deletions and drops between columns never
 * change the model directly: each becomes a command run on the command stack of the root topic's
 * workbook.
 */
package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.util.MindMapUtils;

/**
 * One column of the idea factory: the ideas of a group (input: the group element), the ideas
 * without a group (input: the root topic) or none (input: null), as tiles, under the group's
 * title when titled. A click selects a tile, a double click edits its text; the context menu
 * copies, cuts, pastes and deletes ideas and renames or deletes the group. Dragged tiles go onto
 * a map (IdeaTransfer) or into another column's group (IdeaTransfer2). Every change is a command
 * on the command stack of the map's editor.
 */
public class IdeaFactoryViewer extends ContentViewer implements ICoreEventListener {

    /**
     * Three-column grid: left insert bar, the idea column, right insert bar.
     */
    private final Composite composite;

    /**
     * The insert bars are 3-pixel bars in the selection colour, created hidden; this class only
     * hands them out through the getters.
     */
    private final Control leftInsertFeedback;

    private final Control rightInsertFeedback;

    private Label groupTitle = null;

    private final FigureCanvas canvas;

    private final Figure ideasFigure = new Figure();

    /**
     * Index-aligned with ideas: tiles.get(i) shows ideas.get(i). refresh fills both lists
     * together, and selection, hit-testing and editing depend on that pairing.
     */
    private final List<IdeaBaseFigure> tiles = new ArrayList<IdeaBaseFigure>();

    private final List<ITopicExtensionElement> ideas = new ArrayList<ITopicExtensionElement>();

    /**
     * Title shown when there is no group element, and the name checkGroup gives the new group.
     */
    private String createdGroupName = null;

    /**
     * Zero or less keeps the default font for tile text.
     */
    private int ideasFontSize = 0;

    /**
     * Null when the root is not an ICoreEventSource or after unregistering.
     */
    private ICoreEventRegister register = null;

    /**
     * The one text field being edited; edit disposes any earlier one before making a new one.
     */
    private Text editor = null;

    public IdeaFactoryViewer(Composite parent, boolean titled) {
        composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        org.eclipse.swt.layout.GridLayout layout = new org.eclipse.swt.layout.GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 2;
        composite.setLayout(layout);
        org.eclipse.swt.layout.GridData layoutData = new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.FILL, true, true);
        // Columns never shrink below 200 pixels, so several columns side by side scroll rather
        // than squash.
        layoutData.minimumWidth = 200;
        composite.setLayoutData(layoutData);

        // Grid cells fill in creation order, so the left bar must be made before the column and
        // the right bar after it.
        leftInsertFeedback = createInsertFeedback();
        Composite column = new Composite(composite, SWT.NONE);
        column.setBackground(composite.getBackground());
        column.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));
        column.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));
        if (titled) {
            groupTitle = new Label(column, SWT.CENTER);
            groupTitle.setFont(JFaceResources.getBannerFont());
            groupTitle.setBackground(column.getBackground());
            groupTitle.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER,
                    true, false));
            groupTitle.addListener(SWT.MouseDoubleClick, new Listener() {
                public void handleEvent(Event event) {
                    startEditingGroupTitle();
                }
            });
        }
        canvas = new FigureCanvas(column, SWT.DOUBLE_BUFFERED | SWT.V_SCROLL);
        canvas.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));
        // Tiles follow the canvas width, so the canvas scrolls only vertically.
        canvas.getViewport().setContentsTracksWidth(true);
        GridLayout tilesLayout = new GridLayout(1, true);
        tilesLayout.verticalSpacing = 6;
        ideasFigure.setLayoutManager(tilesLayout);
        canvas.setContents(ideasFigure);
        rightInsertFeedback = createInsertFeedback();

        hookMouse();
        hookContextMenu();
        hookDragAndDrop(column);
        // Stops core events reaching a disposed viewer through the root topic's listener list.
        composite.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                unregisterCoreEvents();
            }
        });
    }

    private Control createInsertFeedback() {
        Label feedback = new Label(composite, SWT.NONE);
        feedback.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        org.eclipse.swt.layout.GridData data = new org.eclipse.swt.layout.GridData(SWT.CENTER,
                SWT.FILL, false, true);
        data.widthHint = 3;
        feedback.setLayoutData(data);
        feedback.setVisible(false);
        return feedback;
    }

    public Composite getComposite() {
        return composite;
    }

    @Override
    public Control getControl() {
        return composite;
    }

    public Control getLeftInsertFeedback() {
        return leftInsertFeedback;
    }

    public Control getRightInsertFeedback() {
        return rightInsertFeedback;
    }

    /**
     * The title label, or null when untitled.
     */
    public Label getGroupTitle() {
        return groupTitle;
    }

    /**
     * The group shown, or null for the ideas without a group.
     */
    public ITopicExtensionElement getGroupElement() {
        return getInput() instanceof ITopicExtensionElement ? (ITopicExtensionElement) getInput()
                : null;
    }

    /**
     * The name of the group that the ideas without a group make (checkGroup).
     */
    public void setCreatedGroupName(String name) {
        this.createdGroupName = name;
    }

    public void setIdeasFontSize(int height) {
        this.ideasFontSize = height;
        refresh();
    }

    private ITopic getRootTopic() {
        Object input = getInput();
        if (input instanceof ITopicExtensionElement)
            return ((ITopicExtensionElement) input).getTopic();
        return input instanceof ITopic ? (ITopic) input : null;
    }

    /**
     * Does nothing when there is no root topic or its workbook has no command stack.
     */
    private void execute(Command command) {
        ITopic root = getRootTopic();
        ICommandStack stack = root == null ? null
                : MindMapUtils.getCommandStack(root.getOwnedWorkbook());
        if (stack != null)
            stack.execute(command);
    }

    /**
     * An empty list creates no command, so the undo history gets no empty entry.
     */
    private void execute(List<Command> commands, String label) {
        if (!commands.isEmpty())
            execute(new CompoundCommand(label, commands));
    }

    /**
     * Turns the ideas without a group into the group of the created name.
     */
    public void checkGroup() {
        // Applies only to the no-group column (root topic input) that has a created name and at
        // least one idea; every idea shown goes into the new group.
        if (!(getInput() instanceof ITopic) || createdGroupName == null || ideas.isEmpty())
            return;
        AddIdeaGroupCommand command = new AddIdeaGroupCommand(getRootTopic(), createdGroupName);
        command.setIdeas(ideas);
        execute(command);
    }

    @Override
    protected void inputChanged(Object input, Object oldInput) {
        // The old registration is dropped first, so events from a previous root no longer refresh
        // this viewer.
        unregisterCoreEvents();
        ITopic root = getRootTopic();
        if (root instanceof ICoreEventSource) {
            register = new CoreEventRegister((ICoreEventSource) root, this);
            register.register("ideaAdded"); //$NON-NLS-1$
            register.register("ideaDeleted"); //$NON-NLS-1$
            register.register("ideaModified"); //$NON-NLS-1$
            // Only these four event types trigger a refresh.
            register.register("ideaGroupTitle"); //$NON-NLS-1$
        }
        refresh();
    }

    private void unregisterCoreEvents() {
        if (register != null)
            register.unregisterAll();
        register = null;
    }

    public void handleCoreEvent(CoreEvent event) {
        if (!composite.isDisposed())
            refresh();
    }

    /**
     * Makes the tiles of the ideas anew; the selected ideas that remain stay selected.
     */
    @Override
    public void refresh() {
        if (composite.isDisposed())
            return;
        // Read before the tiles are cleared, because the selection lives only in the tiles.
        List<ITopicExtensionElement> selected = getSelectedIdeas();
        ideas.clear();
        tiles.clear();
        ideasFigure.removeAll();
        Object input = getInput();
        List<ITopicExtensionElement> list = input instanceof ITopicExtensionElement
                ? IdeaUtils.getGroupIdeas((ITopicExtensionElement) input)
                : IdeaUtils.getNoGroupIdeas(getRootTopic());
        // The content provider decides which of the listed ideas become tiles and in what order.
        for (Object element : ((IStructuredContentProvider) getContentProvider())
                .getElements(list)) {
            ITopicExtensionElement idea = (ITopicExtensionElement) element;
            IdeaBaseFigure tile = new IdeaBaseFigure(idea.getTextContent());
            if (ideasFontSize > 0)
                tile.getContent().setFont(FontUtils.getNewHeight(JFaceResources.DEFAULT_FONT,
                        ideasFontSize));
            // An idea stays selected if an equal element is in the new list; ideas that are gone
            // simply drop out of the selection.
            tile.setSelected(selected.contains(idea));
            ideasFigure.add(tile, new GridData(SWT.FILL, SWT.CENTER, true, false));
            ideas.add(idea);
            tiles.add(tile);
        }
        if (groupTitle != null) {
            ITopicExtensionElement group = getGroupElement();
            // Shows the group's text, else the created name, else the default group name.
            groupTitle.setText(group != null ? group.getTextContent()
                    : createdGroupName != null ? createdGroupName
                            : IdeaFactoryMessages.IdeaFactoryViewer_Group_Name);
        }
        ideasFigure.revalidate();
        // Deep layout, so a changed title and the canvas are resized together.
        composite.layout(true, true);
    }

    @Override
    public ISelection getSelection() {
        return new StructuredSelection(getSelectedIdeas());
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
        // Elements that are not ideas of this viewer are ignored; reveal has no effect. A change
        // event fires even when nothing changed.
        List<?> elements = selection instanceof IStructuredSelection
                ? ((IStructuredSelection) selection).toList() : Collections.emptyList();
        for (int i = 0; i < tiles.size(); i++)
            tiles.get(i).setSelected(elements.contains(ideas.get(i)));
        fireSelectionChanged(new org.eclipse.jface.viewers.SelectionChangedEvent(this,
                getSelection()));
    }

    /**
     * Returns ideas in tile order.
     */
    private List<ITopicExtensionElement> getSelectedIdeas() {
        List<ITopicExtensionElement> selected = new ArrayList<ITopicExtensionElement>();
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i).isSelected())
                selected.add(ideas.get(i));
        }
        return selected;
    }

    /**
     * The index of the tile at the point of the canvas, or -1.
     */
    private int findTile(int x, int y) {
        // Takes canvas coordinates. The walk goes up through the parents because the hit may land
        // on a child figure inside a tile; indexOf gives -1 for a figure that is not one of these
        // tiles.
        IFigure figure = canvas.getLightweightSystem().getRootFigure().findFigureAt(x, y);
        for (; figure != null; figure = figure.getParent()) {
            if (figure instanceof IdeaBaseFigure)
                return tiles.indexOf(figure);
        }
        return -1;
    }

    private void hookMouse() {
        Listener listener = new Listener() {
            public void handleEvent(Event event) {
                int index = findTile(event.x, event.y);
                if (event.type == SWT.MouseMove) {
                    // Exactly one tile, or none, shows the hover highlight.
                    for (int i = 0; i < tiles.size(); i++)
                        tiles.get(i).setPreselected(i == index);
                } else if (event.type == SWT.MouseDown) {
                    // Pressing on empty space clears the selection.
                    if (index < 0) {
                        setSelection(StructuredSelection.EMPTY, false);
                        return;
                    }
                    tiles.get(index).setPressed(true);
                    // With MOD1 held, the tile's selection toggles and the change event fires by
                    // hand, since setSelection is bypassed. Otherwise a left click selects only
                    // this tile. Another button (such as right-click) keeps the whole selection
                    // when the tile is already selected: with three ideas selected, right-clicking
                    // one keeps all three for the context menu; right-clicking an unselected tile
                    // selects just that tile.
                    if ((event.stateMask & SWT.MOD1) != 0) {
                        tiles.get(index).setSelected(!tiles.get(index).isSelected());
                        fireSelectionChanged(new org.eclipse.jface.viewers.SelectionChangedEvent(
                                IdeaFactoryViewer.this, getSelection()));
                    } else if (event.button == 1 || !tiles.get(index).isSelected())
                        setSelection(new StructuredSelection(ideas.get(index)), false);
                } else if (event.type == SWT.MouseUp) {
                    // Every tile is cleared because the button may be released outside the tile
                    // that was pressed.
                    for (IdeaBaseFigure tile : tiles)
                        tile.setPressed(false);
                } else if (event.type == SWT.MouseDoubleClick && index >= 0) {
                    editIdea(index);
                } else if (event.type == SWT.MouseExit) {
                    for (IdeaBaseFigure tile : tiles)
                        tile.setPreselected(false);
                }
            }
        };
        for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp,
                SWT.MouseDoubleClick, SWT.MouseExit })
            canvas.addListener(type, listener);
    }

    private void hookContextMenu() {
        MenuManager menuManager = new MenuManager();
        // The menu is rebuilt each time it opens, so enablement reflects the current selection and
        // group.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fillContextMenu(manager);
            }
        });
        // The canvas and the title share one menu manager, so both show the same actions.
        canvas.setMenu(menuManager.createContextMenu(canvas));
        if (groupTitle != null)
            groupTitle.setMenu(menuManager.createContextMenu(groupTitle));
    }

    private void fillContextMenu(IMenuManager manager) {
        boolean selected = !getSelectedIdeas().isEmpty();
        manager.add(enable(new Action(IdeaFactoryMessages.IdeaFactoryViewer_Action_Copy) {
            public void run() {
                copy();
            }
        }, selected));
        manager.add(enable(new Action(IdeaFactoryMessages.IdeaFactoryViewer_Action_Cut) {
            public void run() {
                // The texts go onto the clipboard before the ideas are deleted.
                copy();
                deleteIdeas(IdeaFactoryMessages.IdeaFactoryViewer_Copy_Cut_Ideas);
            }
        }, selected));
        manager.add(enable(new Action(IdeaFactoryMessages.IdeaFactoryViewer_Action_Paste) {
            public void run() {
                paste();
            }
        }, getRootTopic() != null));
        manager.add(enable(new Action(IdeaFactoryMessages.DeleteIdeaAction_Text) {
            public void run() {
                deleteIdeas(IdeaFactoryMessages.DeleteIdeaCommand_LabelText);
            }
        }, selected));
        manager.add(new Separator());
        // The group is captured when the menu opens; the rename and delete-group actions are
        // enabled only for a group column.
        final ITopicExtensionElement group = getGroupElement();
        manager.add(enable(new Action(IdeaFactoryMessages.IdeaFactoryViewer_Action_Modify_Group) {
            public void run() {
                startEditingGroupTitle();
            }
        }, group != null));
        manager.add(enable(new Action(IdeaFactoryMessages.IdeaFactoryViewer_Action_Delete_Group) {
            public void run() {
                execute(new DeleteIdeaGroupCommand(getRootTopic(), group));
            }
        }, group != null));
    }

    private static Action enable(Action action, boolean enabled) {
        action.setEnabled(enabled);
        return action;
    }

    /**
     * Puts the texts of the selected ideas on the clipboard (IdeaTransfer2).
     */
    public void copy() {
        List<String> texts = new ArrayList<String>();
        for (ITopicExtensionElement idea : getSelectedIdeas())
            texts.add(idea.getTextContent());
        if (texts.isEmpty())
            return;
        // Only texts travel on the clipboard. The source viewer is recorded on the transfer so
        // that a drop can reach the original idea elements.
        IdeaTransfer2.getInstance().setSourceViewer(this);
        Clipboard clipboard = new Clipboard(composite.getDisplay());
        clipboard.setContents(new Object[] { texts.toArray(new String[0]) },
                new Transfer[] { IdeaTransfer2.getInstance() });
        clipboard.dispose();
    }

    /**
     * Adds the ideas on the clipboard, without a group.
     */
    public void paste() {
        Clipboard clipboard = new Clipboard(composite.getDisplay());
        // Anything other than a String[] is ignored. Each text becomes one AddIdeaCommand, all in
        // one compound command, so a single undo removes the whole paste.
        Object texts = clipboard.getContents(IdeaTransfer2.getInstance());
        clipboard.dispose();
        if (!(texts instanceof String[]))
            return;
        List<Command> commands = new ArrayList<Command>();
        for (String text : (String[]) texts)
            commands.add(new AddIdeaCommand(getRootTopic(), text));
        execute(commands, IdeaFactoryMessages.IdeaFactoryViewer_Command_Paste_Ideas);
    }

    public void deleteIdeas(String label) {
        List<Command> commands = new ArrayList<Command>();
        // One DeleteIdeaCommand per selected idea, grouped under the given label so a single undo
        // restores them all.
        for (ITopicExtensionElement idea : getSelectedIdeas())
            commands.add(new DeleteIdeaCommand(getRootTopic(), idea));
        execute(commands, label);
    }

    public void startEditingGroupTitle() {
        final ITopicExtensionElement group = getGroupElement();
        // Needs both a group element and a title label that still exists.
        if (group == null || groupTitle == null || groupTitle.isDisposed())
            return;
        edit(groupTitle.getParent(), groupTitle.getBounds(), group.getTextContent(),
                new Consumer<String>() {
                    public void accept(String text) {
                        execute(new ModifyIdeaGroupTitleCommand(getRootTopic(), group, text));
                    }
                });
    }

    private void editIdea(int index) {
        final ITopicExtensionElement idea = ideas.get(index);
        // getCopy keeps the tile's own bounds unchanged when translateToAbsolute converts them to
        // canvas coordinates for the SWT text field.
        Rectangle bounds = tiles.get(index).getBounds().getCopy();
        tiles.get(index).translateToAbsolute(bounds);
        edit(canvas, new org.eclipse.swt.graphics.Rectangle(bounds.x, bounds.y, bounds.width,
                bounds.height), idea.getTextContent(),
                new Consumer<String>() {
                    public void accept(String text) {
                        execute(new ModifyIdeaContentCommand(getRootTopic(), idea, text));
                    }
                });
    }

    /**
     * A text field over the bounds: Enter or leaving it hands a changed text on, Escape drops it.
     */
    private void edit(Composite parent, org.eclipse.swt.graphics.Rectangle bounds, final String text,
            final Consumer<String> apply) {
        if (editor != null && !editor.isDisposed())
            editor.dispose();
        final Text field = new Text(parent, SWT.BORDER | SWT.SINGLE);
        editor = field;
        field.setText(text == null ? "" : text); //$NON-NLS-1$
        field.setBounds(bounds);
        // Raises the field above its sibling controls so it covers the tile or title.
        field.moveAbove(null);
        field.selectAll();
        field.setFocus();
        Listener listener = new Listener() {
            public void handleEvent(Event event) {
                // An event that arrives after the field is gone does nothing, so one edit is
                // applied at most once.
                if (field.isDisposed())
                    return;
                if (event.type == SWT.Traverse) {
                    // Only Escape is handled here; Tab and other traversals go ahead, and the
                    // FocusOut that follows commits the text.
                    if (event.detail != SWT.TRAVERSE_ESCAPE)
                        return;
                    // Consumed so Escape only cancels the edit and goes no further.
                    event.doit = false;
                    field.dispose();
                    return;
                }
                // Enter (DefaultSelection) or focus loss commits; unchanged text makes no command.
                String value = field.getText();
                field.dispose();
                if (!value.equals(text))
                    apply.accept(value);
            }
        };
        field.addListener(SWT.DefaultSelection, listener);
        field.addListener(SWT.FocusOut, listener);
        field.addListener(SWT.Traverse, listener);
    }

    private void hookDragAndDrop(Composite column) {
        // Both transfers are offered: a map accepts IdeaTransfer, another column accepts
        // IdeaTransfer2.
        DragSource dragSource = new DragSource(canvas, DND.DROP_MOVE);
        dragSource.setTransfer(new Transfer[] { IdeaTransfer.getInstance(),
                IdeaTransfer2.getInstance() });
        dragSource.addDragListener(new DragSourceAdapter() {
            public void dragStart(DragSourceEvent event) {
                int index = findTile(event.x, event.y);
                // Dragging an unselected tile selects it alone; dragging a selected tile carries
                // the whole selection. An empty selection cancels the drag.
                if (index >= 0 && !tiles.get(index).isSelected())
                    setSelection(new StructuredSelection(ideas.get(index)), false);
                event.doit = !getSelectedIdeas().isEmpty();
            }

            public void dragSetData(DragSourceEvent event) {
                List<ITopicExtensionElement> selected = getSelectedIdeas();
                if (IdeaTransfer.getInstance().isSupportedType(event.dataType)) {
                    // Wrapped in an Object[] holding an ITopicExtensionElement[], the shape
                    // IdeaTransfer carries.
                    event.data = new Object[] {
                            selected.toArray(new ITopicExtensionElement[0]) };
                } else {
                    String[] texts = new String[selected.size()];
                    for (int i = 0; i < texts.length; i++)
                        texts[i] = selected.get(i).getTextContent();
                    // The texts go with the data, but the drop acts on the selection of the viewer
                    // recorded here.
                    IdeaTransfer2.getInstance().setSourceViewer(IdeaFactoryViewer.this);
                    event.data = texts;
                }
            }
        });
        // The whole column, title included, accepts drops, and only from other idea columns.
        DropTarget dropTarget = new DropTarget(column, DND.DROP_MOVE);
        dropTarget.setTransfer(new Transfer[] { IdeaTransfer2.getInstance() });
        dropTarget.addDropListener(new DropTargetAdapter() {
            public void drop(DropTargetEvent event) {
                dropIdeas(IdeaTransfer2.getInstance().getSourceViewer());
            }
        });
    }

    /**
     * Moves the selected ideas of the source viewer into this viewer's group, or out of any group.
     */
    public void dropIdeas(IdeaFactoryViewer source) {
        // Drops onto the same viewer, with no recorded source, or with no root topic are ignored.
        // The source's current selection moves into this group's id, or out of any group when this
        // column has no group element.
        if (source == null || source == this || getRootTopic() == null)
            return;
        List<ITopicExtensionElement> moved = source.getSelectedIdeas();
        ITopicExtensionElement group = getGroupElement();
        if (!moved.isEmpty())
            execute(new AddIdeasToGroupCommand(getRootTopic(), moved,
                    group == null ? null : group.getAttribute("id"))); //$NON-NLS-1$
    }

}
