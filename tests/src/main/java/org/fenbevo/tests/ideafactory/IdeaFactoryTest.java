/*
 * Tests the idea panel of the brainstorm window: adding, editing, deleting, copying and pasting
 * ideas, groups, font size, and dragging ideas between groups or onto the map. Before each test a
 * new editor is opened, its brainstorm window is shown, and the panel is opened from the window's
 * menu layer. Tests then drive the panel's SWT widgets and draw2d tiles with synthetic events.
 * Every change goes through the editor's command stack, so the tests check the panel and the map's
 * idea-factory extension both before and after undo.
 */
package org.fenbevo.tests.ideafactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.brainstorm.Brainstorm;
import org.fenbevo.ui.internal.brainstorm.BrainstormViewer;
import org.fenbevo.ui.internal.brainstorm.BrainstormWindow;
import org.fenbevo.ui.internal.ideafactory.IdeaBaseFigure;
import org.fenbevo.ui.internal.ideafactory.IdeaTransfer;
import org.fenbevo.ui.internal.ideafactory.IdeaTransfer2;
import org.fenbevo.ui.internal.ideafactory.IdeaUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests share the command stack, root topic, window, viewer and panel fields. openIdeaFactory sets
 * them before each test, and closeWindow closes the window and editor after it.
 */
public class IdeaFactoryTest {

    private ICommandStack stack;

    private ITopic root;

    private BrainstormWindow window;

    private BrainstormViewer viewer;

    private Composite panel;

    @BeforeEach
    public void openIdeaFactory() {
        org.fenbevo.ui.internal.editor.MindMapEditor editor = Workbench.openNewEditor();
        stack = editor.getCommandStack();
        root = editor.getWorkbook().getSheets().get(0).getRootTopic();
        window = Brainstorm.openWindow(editor);
        viewer = window.getViewer();
        IFigure menu = (IFigure) viewer.getLayer(BrainstormViewer.LAYER_MENU).getChildren().get(0);
        // Clicks the first child of the menu's first child, which opens the idea panel beside the
        // viewer.
        Brainstorm.click(viewer, (IFigure) ((IFigure) menu.getChildren().get(0)).getChildren()
                .get(0), null, true);
        // The panel is the second child of the viewer control's parent, next to the viewer.
        panel = (Composite) viewer.getControl().getParent().getChildren()[1];
    }

    @AfterEach
    public void closeWindow() {
        window.close();
        Workbench.closeOpenedEditors();
    }

    private void typeIdea(String text) {
        Text creator = Brainstorm.find(panel, Text.class, t -> true);
        creator.setText(text);
        // DefaultSelection is the Enter of the idea field, which adds the typed idea to the
        // ungrouped column.
        creator.notifyListeners(SWT.DefaultSelection, new Event());
        Workbench.processEvents();
    }

    /**
     * The tile canvas of each column of the panel, in order.
     */
    private List<FigureCanvas> columns() {
        return Workbench.find(panel, FigureCanvas.class);
    }

    private static List<String> tileTexts(FigureCanvas column) {
        List<String> texts = new ArrayList<String>();
        for (Object tile : column.getContents().getChildren())
            texts.add(((IdeaBaseFigure) tile).getText());
        return texts;
    }

    private static Label title(FigureCanvas column) {
        // The column's title label is the first child of the canvas's parent.
        return (Label) column.getParent().getChildren()[0];
    }

    private static Event at(Point point, int button) {
        Event event = new Event();
        event.x = point.x;
        event.y = point.y;
        event.button = button;
        return event;
    }

    private static void commitText(Composite parent, String text) {
        // Finds the first Text under the parent, which is the inline editor opened by a
        // double-click or the title field, and commits it as Enter does.
        Text field = Brainstorm.find(parent, Text.class, t -> true);
        field.setText(text);
        field.notifyListeners(SWT.DefaultSelection, new Event());
        Workbench.processEvents();
    }

    @Test
    public void ideasAreAddedEditedAndDeletedUndoably() {
        typeIdea("First");
        typeIdea("Second");
        FigureCanvas column = columns().get(0);
        assertEquals(List.of("First", "Second"), tileTexts(column));

        IFigure first = (IFigure) column.getContents().getChildren().get(0);
        column.notifyListeners(SWT.MouseDoubleClick, at(first.getBounds().getCenter(), 1));
        commitText(column, "Better");
        // The edit changes the stored idea too: the map's ungrouped ideas now read Better, Second.
        assertEquals(List.of("Better", "Second"), texts(IdeaUtils.getNoGroupIdeas(root)));

        selectTile(columns().get(0), 1);
        runMenuItem(columns().get(0), "Delete");
        assertEquals(List.of("Better"), tileTexts(columns().get(0)));

        // The first undo reverts the delete and the second reverts the edit, giving First, Second.
        // The third undo removes Second, and the redo adds it back.
        stack.undo();
        stack.undo();
        assertEquals(List.of("First", "Second"), tileTexts(columns().get(0)));
        stack.undo();
        stack.redo();
        assertEquals(List.of("First", "Second"), tileTexts(columns().get(0)));
    }

    /** Presses the first button on the tile, which selects it alone. */
    private static void selectTile(FigureCanvas column, int index) {
        // The tile's centre is sent to the canvas, which hit-tests it to the tile.
        column.notifyListeners(SWT.MouseDown, at(center(column, index), 1));
    }

    private static Point center(FigureCanvas column, int index) {
        return ((IFigure) column.getContents().getChildren().get(index)).getBounds().getCenter();
    }

    @Test
    public void ideasAreCopiedCutAndPastedUndoably() {
        typeIdea("First");
        typeIdea("Second");
        selectTile(columns().get(0), 0);
        runMenuItem(columns().get(0), "Copy");
        runMenuItem(columns().get(0), "Paste");
        // Paste adds the copied idea at the end of the column.
        assertEquals(List.of("First", "Second", "First"), tileTexts(columns().get(0)));

        selectTile(columns().get(0), 1);
        runMenuItem(columns().get(0), "Cut");
        assertEquals(List.of("First", "First"), tileTexts(columns().get(0)));
        runMenuItem(columns().get(0), "Paste");
        assertEquals(List.of("First", "First", "Second"), tileTexts(columns().get(0)));
        // The undos revert the paste and then the cut, which brings back First, Second, First.
        stack.undo();
        stack.undo();
        assertEquals(List.of("First", "Second", "First"), tileTexts(columns().get(0)));
    }

    private static List<String> texts(List<ITopicExtensionElement> elements) {
        List<String> texts = new ArrayList<String>();
        for (ITopicExtensionElement element : elements)
            texts.add(element.getTextContent());
        return texts;
    }

    private static void runMenuItem(Control control, String text) {
        // Show is sent first so the context menu builds its items for the current selection.
        control.getMenu().notifyListeners(SWT.Show, new Event());
        for (MenuItem item : control.getMenu().getItems()) {
            if (text.equals(item.getText()))
                item.notifyListeners(SWT.Selection, new Event());
        }
        Workbench.processEvents();
    }

    private List<ITopicExtensionElement> groups() {
        // Groups are read from the root's idea-factory extension, under its groups element.
        return root.getExtension("org.fenbevo.ui.ideafactory").getContent()
                .getFirstChild("groups").getChildren("group");
    }

    @Test
    public void groupsAreAddedRenamedAndReordered() {
        Button addGroup = Brainstorm.find(panel, Button.class, b -> "Add Group".equals(b.getText()));
        // On a map without groups, one press adds two groups, Group 1 and Group 2, as one command,
        // which a single undo removes.
        addGroup.notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("Group 1", "Group 2"), texts(groups()));
        stack.undo();
        assertTrue(groups().isEmpty());

        typeIdea("A");
        addGroup.notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
        assertEquals(List.of("Group 1", "Group 2"), texts(groups()));
        // With an ungrouped idea present, adding groups moves it into Group 1.
        assertEquals(List.of("A"), texts(IdeaUtils.getGroupIdeas(groups().get(0))));
        commitText(columns().get(1).getParent(), "Later");
        assertEquals("Later", title(columns().get(1)).getText());

        // Dropping a title on its own column changes nothing and adds no command, so the last undo
        // is still the rename.
        dragTitle(1, 1);
        assertEquals(List.of("Group 1", "Later"), texts(groups()));
        assertEquals("Rename Group", stack.getUndoLabel());
        // Dropping Later on the left part of column 0 puts it first. One undo puts it back.
        dragTitle(1, 0);
        assertEquals(List.of("Later", "Group 1"), texts(groups()));
        stack.undo();
        assertEquals(List.of("Group 1", "Later"), texts(groups()));
    }

    @Test
    public void ideasDraggedIntoAnotherGroupMoveThereAndADeletedGroupLeavesThemWithout()
            throws Exception {
        typeIdea("A");
        Brainstorm.find(panel, Button.class, b -> "Add Group".equals(b.getText()))
                .notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
        Object texts = drag(columns().get(0), 0, IdeaTransfer2.getInstance());
        // IdeaTransfer2 carries the dragged ideas' texts as a String array.
        assertTrue(texts instanceof String[] && List.of("A").equals(List.of((String[]) texts)));
        DropTarget target = (DropTarget) columns().get(1).getParent().getData(DND.DROP_TARGET_KEY);
        // The drop is sent to the drop target on the second group column's parent, with no data
        // type set.
        target.notifyListeners(DND.Drop, dndEvent(target, new Point(5, 5), null));
        assertEquals(List.of("A"), texts(IdeaUtils.getGroupIdeas(groups().get(1))));
        assertEquals("Move Ideas", stack.getUndoLabel());

        // Deleting the group keeps its ideas: A goes back to the ungrouped ideas, and undo
        // restores both the group and A in it.
        runMenuItem(columns().get(1), "Delete Group");
        assertEquals(List.of("Group 1"), texts(groups()));
        assertEquals(List.of("A"), texts(IdeaUtils.getNoGroupIdeas(root)));
        stack.undo();
        assertEquals(List.of("Group 1", "Group 2"), texts(groups()));
        assertEquals(List.of("A"), texts(IdeaUtils.getGroupIdeas(groups().get(1))));
    }

    /**
     * Starts a drag on the tile of the column as the column's drag source does, and returns the
     * data that it sets for the transfer.
     */
    private static Object drag(FigureCanvas column, int tile, Transfer transfer) throws Exception {
        DragSource source = (DragSource) column.getData(DND.DRAG_SOURCE_KEY);
        Event event = dndEvent(source, center(column, tile), transfer.getSupportedTypes()[0]);
        source.notifyListeners(DND.DragStart, event);
        // The drag source may refuse the drag by clearing doit, so the test checks that it went
        // ahead before asking for data.
        assertTrue(event.doit);
        source.notifyListeners(DND.DragSetData, event);
        return event.data;
    }

    /** An event for the drag-and-drop listeners of the widget, made as SWT makes it. */
    private static Event dndEvent(Widget widget, Point at, TransferData type) throws Exception {
        // DNDEvent is not public in SWT, so it is loaded by name and its constructor made
        // accessible. The drag-and-drop listeners expect this subclass and read its dataType
        // field.
        Class<?> eventType = DND.class.getClassLoader().loadClass("org.eclipse.swt.dnd.DNDEvent");
        Constructor<?> constructor = eventType.getDeclaredConstructor();
        constructor.setAccessible(true);
        Event event = (Event) constructor.newInstance();
        event.x = at.x;
        event.y = at.y;
        event.doit = true;
        Field dataType = eventType.getDeclaredField("dataType");
        dataType.setAccessible(true);
        dataType.set(event, type);
        return event;
    }

    /**
     * Drags the title of a column over the left part of another (or the same) column.
     */
    private void dragTitle(int column, int onto) {
        // DragDetect on the title starts the column drag. The later move and release at x = 2 fall
        // on the left part of the target column.
        title(columns().get(column)).notifyListeners(SWT.DragDetect, at(new Point(5, 5), 1));
        Control target = columns().get(onto).getParent();
        target.notifyListeners(SWT.MouseMove, at(new Point(2, 20), 0));
        target.notifyListeners(SWT.MouseUp, at(new Point(2, 20), 1));
        Workbench.processEvents();
    }

    @Test
    public void fontSizeIsKeptInTheMapAndSizesTheTiles() {
        typeIdea("Idea");
        Spinner fontSize = Brainstorm.find(panel, Spinner.class, s -> true);
        fontSize.setSelection(20);
        fontSize.notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
        // The size is stored as text under font-size in the map's idea-factory extension.
        assertEquals("20", root.getExtension("org.fenbevo.ui.ideafactory").getContent()
                .getFirstChild("font-size").getTextContent());
        IdeaBaseFigure tile = (IdeaBaseFigure) columns().get(0).getContents().getChildren().get(0);
        assertEquals(20, tile.getContent().getFont().getFontData()[0].getHeight());
        stack.undo();
        // Undo takes the font size out of the map, and the spinner follows the model back below
        // 20.
        assertTrue(fontSize.getSelection() < 20);
    }

    @Test
    public void ideasDroppedOnTheMapBecomeSubtopicsUndoably() throws Exception {
        typeIdea("Dropped");
        // The data that the column's drag sets, and an entry that is not an idea.
        Object[] dragged = (Object[]) drag(columns().get(0), 0, IdeaTransfer.getInstance());
        TransferData data = IdeaTransfer.getInstance().getSupportedTypes()[0];
        // The dropped data holds the dragged idea plus a plain string, and only the idea becomes a
        // subtopic.
        IdeaTransfer.getInstance().javaToNative(new Object[] { dragged[0], "not an idea" }, data);
        Point center = ((IGraphicalPart) viewer.findPart(root)).getFigure().getBounds()
                .getCenter();
        // Dropping on the root's centre makes the idea a subtopic of the root and removes it from
        // the ungrouped ideas.
        assertTrue(viewer.handleDrop(data, center.x, center.y));
        assertEquals(List.of("Dropped"), titles(root.getAllChildren()));
        assertTrue(IdeaUtils.getNoGroupIdeas(root).isEmpty());

        // One undo reverts both: the subtopic goes and the idea comes back.
        stack.undo();
        assertTrue(root.getAllChildren().isEmpty());
        assertEquals(List.of("Dropped"), texts(IdeaUtils.getNoGroupIdeas(root)));
    }

    private static List<String> titles(List<ITopic> topics) {
        List<String> titles = new ArrayList<String>();
        for (ITopic topic : topics)
            titles.add(topic.getTitleText());
        return titles;
    }

    @Test
    public void tileTakesTheSizeOfItsNewText() {
        IdeaBaseFigure tile = new IdeaBaseFigure("a");
        int width = tile.getPreferredSize().width;
        tile.setText("a much longer idea");
        // The preferred width is measured again after setText, so a longer text must give a wider
        // tile.
        assertTrue(tile.getPreferredSize().width > width);
    }

}
