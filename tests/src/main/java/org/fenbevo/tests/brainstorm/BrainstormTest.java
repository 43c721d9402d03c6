/*
 * Tests the brainstorm window by driving it the way a user would: simulated clicks on toolbar
 * figures, key events sent straight to the viewer control, workbench commands run with a chosen
 * active shell, and actions taken from the viewer's action registry. Before each test a new editor
 * holds a central topic with two attached children, "Idea" (which has a child "Detail") and
 * "Other"; a test opens the window only when it needs it, through Brainstorm.openWindow. The
 * assertions check the window's widgets and services, and also the workbook, to show that each
 * change reaches the source editor's model. Many tests then undo through the editor's command
 * stack, so edits made in the window are expected to be undoable there. After each test the
 * window, if one was opened, is closed and every opened editor is closed.
 */
package org.fenbevo.tests.brainstorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.service.StyleOverrideService;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.eclipse.swt.graphics.RGB;
import org.fenbevo.ui.internal.brainstorm.BackgroundPopup;
import org.fenbevo.ui.internal.brainstorm.BrainstormViewer;
import org.fenbevo.ui.internal.brainstorm.BrainstormWindow;
import org.fenbevo.ui.internal.brainstorm.ContextMenuService;
import org.fenbevo.ui.internal.brainstorm.ModeService;
import org.fenbevo.ui.internal.brainstorm.ShowBrainstormActionDelegate;
import org.fenbevo.ui.internal.brainstorm.TimerService;
import org.fenbevo.ui.internal.brainstorm.TimerSettingsDialog;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.editor.MindMapEditorInput;
import org.fenbevo.ui.mindmap.ITopicPart;
import org.fenbevo.ui.resources.ColorUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BrainstormTest {

    /**
     * Source editor of the window; its command stack is where the window's edits are undone. The
     * page-selection test replaces it with an editor on a two-sheet workbook.
     */
    private MindMapEditor editor;

    /**
     * Root topic of the editor's first sheet.
     */
    private ITopic central;

    /**
     * First attached child of central, given one child so that it can be folded, collapsed and
     * drilled into.
     */
    private ITopic idea;

    /**
     * Second attached child of central, so the attached order is idea, other until a test inserts
     * between or before them.
     */
    private ITopic other;

    /**
     * Stays null in a test that never calls openWindow, which is why closeWindow checks it.
     */
    private BrainstormWindow window;

    private BrainstormViewer viewer;

    @BeforeEach
    public void openEditor() {
        // The order of the two addChild calls on central fixes the attached order [idea, other]
        // that later list assertions rely on.
        editor = Workbench.openNewEditor();
        central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        idea = Workbench.addChild(central, "Idea");
        Workbench.addChild(idea, "Detail");
        other = Workbench.addChild(central, "Other");
    }

    /**
     * Sets both window and viewer; every helper below that reads viewer needs this call first.
     */
    private void openWindow() {
        window = Brainstorm.openWindow(editor);
        viewer = window.getViewer();
    }

    @AfterEach
    public void closeWindow() {
        if (window != null)
            window.close();
        Workbench.closeOpenedEditors();
    }

    /**
     * Looks for any live shell tagged with the viewer under this data key; the window test
     * confirms that the window's shell carries that tag.
     */
    private static boolean isBrainstormOpen() {
        for (Shell shell : Workbench.window().getShell().getDisplay().getShells()) {
            if (!shell.isDisposed()
                    && shell.getData("org.fenbevo.ui.brainstorm.BrainstormViewer") != null)
                return true;
        }
        return false;
    }

    @Test
    public void brainstormModeIsRefusedWithoutLicence() throws Exception {
        // Runs the brainstorm command with no shell in the context, then tries the toolbar
        // delegate; after both attempts no brainstorm shell may exist.
        PlatformUI.getWorkbench().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.command.brainstormMode", null);
        ShowBrainstormActionDelegate delegate = new ShowBrainstormActionDelegate();
        // Action is abstract, so an empty subclass gives a plain action that starts out enabled;
        // the assertion checks that the delegate left it enabled for this editor.
        IAction action = new Action() {
        };
        delegate.setActiveEditor(action, editor);
        assertTrue(action.isEnabled());
        delegate.run(action);
        Workbench.processEvents();
        assertFalse(isBrainstormOpen());
    }

    @Test
    public void windowShowsTheSheetWithItsToolbarAndActions() {
        openWindow();
        assertTrue(isBrainstormOpen());
        assertSame(viewer, window.getShell().getData("org.fenbevo.ui.brainstorm.BrainstormViewer"));
        assertInstanceOf(ITopicPart.class, viewer.findPart(idea));
        // Four icons: idea factory, timer settings, mode and quit.
        assertEquals(4, menuButtons().size());
        IActionRegistry actions = viewer.getAdapter(IActionRegistry.class);
        assertNotNull(actions.getAction(MindMapActionFactory.EDIT_TITLE.getId()));
        assertNotNull(viewer.getService(TimerService.class));
    }

    /**
     * The icon figures of the toolbar: idea factory, timer settings, mode, quit.
     */
    private List<IFigure> menuButtons() {
        List<IFigure> icons = new ArrayList<IFigure>();
        // The menu layer also holds FeatureBaseFigure children, so the toolbar is the first child
        // that is not one of them; get() throws if the layer has no such child.
        IFigure menu = (IFigure) viewer.getLayer(BrainstormViewer.LAYER_MENU).getChildren()
                .stream().filter(f -> !(f instanceof org.fenbevo.ui.internal.brainstorm.FeatureBaseFigure))
                .findFirst().get();
        // Each toolbar child is a base figure with the icon as its first child; a base with no
        // children would throw here.
        for (Object base : menu.getChildren())
            icons.add((IFigure) ((IFigure) base).getChildren().get(0));
        return icons;
    }

    private IFigure figureOf(Object model) {
        // The cast assumes the part is graphical, and a model without a part in this viewer makes
        // findPart return null, which fails here.
        return ((IGraphicalPart) viewer.findPart(model)).getFigure();
    }

    @Test
    public void toolbarSwitchesNightModeShowsIdeaFactorySetsTimerAndQuits() throws Throwable {
        openWindow();
        List<IFigure> buttons = menuButtons();

        // Button 2 is the mode toggle, clicked with no target part. The first click installs
        // ModeService as the style override, giving white text and a dark sheet background.
        Brainstorm.click(viewer, buttons.get(2), null, true);
        assertInstanceOf(ModeService.class, viewer.getService(StyleOverrideService.class));
        assertEquals(ColorUtils.getColor("#ffffff"), figureOf(idea).getForegroundColor());
        assertEquals(ColorUtils.getColor("#272824"),
                figureOf(viewer.getSheet()).getBackgroundColor());
        // A second click leaves ModeService installed, but it no longer overrides the topic's text
        // colour, so the lookup returns null.
        Brainstorm.click(viewer, buttons.get(2), null, true);
        assertNull(((ModeService) viewer.getService(StyleOverrideService.class)).getValue(
                (IGraphicalPart) viewer.findPart(idea), "fo:color"));

        Brainstorm.click(viewer, buttons.get(0), null, true);
        // The idea factory shows up as the second child of the viewer control's parent.
        assertTrue(viewer.getControl().getParent().getChildren()[1].getVisible());

        // The timer click runs inside whenOpen, so Start is pressed once the settings dialog opens
        // and the timer starts with the dialog's duration of 600.
        Widgets.whenOpen(TimerSettingsDialog.class, shell -> Widgets.press(shell, "Start"), () -> {
            Brainstorm.click(viewer, buttons.get(1), null, true);
            return null;
        });
        TimerService timer = (TimerService) viewer.getService(TimerService.class);
        assertTrue(timer.isRunning());
        assertEquals(600, timer.getDuration());
        assertTrue(timer.isTimerVisible());

        // Quit closes the window, after which it has no shell.
        Brainstorm.click(viewer, buttons.get(3), null, true);
        assertNull(window.getShell());
    }

    /**
     * Sends KeyDown straight to the viewer control's listeners rather than through the operating
     * system, then processes pending events so that the results can be asserted.
     */
    private void keyDown(int keyCode, char character, int stateMask) {
        Event event = new Event();
        event.keyCode = keyCode;
        event.character = character;
        event.stateMask = stateMask;
        viewer.getControl().notifyListeners(SWT.KeyDown, event);
        Workbench.processEvents();
    }

    @Test
    public void keysAndCommandsRunTheWindowActionsUndoably() throws Exception {
        openWindow();
        // Every test that sends keys first delivers a FocusIn event to the control.
        viewer.getControl().notifyListeners(SWT.FocusIn, new Event());
        viewer.setSelection(new StructuredSelection(other));
        keyDown(SWT.DEL, (char) SWT.DEL, 0);
        assertFalse(central.getAllChildren().contains(other));
        // Undo shortcut built from MOD1 with 'z'; it puts back the topic that Delete removed.
        keyDown('z', (char) 0x1a, SWT.MOD1);
        assertTrue(central.getAllChildren().contains(other));

        viewer.setSelection(new StructuredSelection(idea));
        // Passing the window's shell as the active shell makes the command apply to the window's
        // selection, here idea.
        Brainstorm.execute(window.getShell(), "org.fenbevo.ui.command.collapse", null);
        assertTrue(idea.isFolded());
        Brainstorm.execute(window.getShell(), "org.fenbevo.ui.command.addMarker",
                Map.of("org.fenbevo.ui.mindmap.markerId", "priority-1"));
        assertTrue(idea.hasMarker("priority-1"));

        viewer.setSelection(new StructuredSelection(central));
        // Deleting the central topic is refused, so central keeps both children.
        keyDown(SWT.DEL, (char) SWT.DEL, 0);
        assertEquals(2, central.getAllChildren().size());

        // With the workbench window's shell active, extend does not unfold idea; extendAll run
        // with the brainstorm shell does.
        Brainstorm.execute(Workbench.window().getShell(), "org.fenbevo.ui.command.extend", null);
        assertTrue(idea.isFolded());
        viewer.setSelection(new StructuredSelection(idea));
        Brainstorm.execute(window.getShell(), "org.fenbevo.ui.command.extendAll", null);
        assertFalse(idea.isFolded());
    }

    @Test
    public void enterAndTabAddIdeasAfterAndUnderTheSelectionUndoably() {
        List<String> notFound = new ArrayList<String>();
        // Collects the action ids the window reports as not found while it opens.
        ILogListener log = (status, plugin) -> {
            if (status.getMessage().startsWith("Action not found: "))
                notFound.add(status.getMessage().substring("Action not found: ".length()));
        };
        Platform.addLogListener(log);
        try {
            openWindow();
        } finally {
            // Removed in finally so that the listener does not outlive this test even if opening
            // fails.
            Platform.removeLogListener(log);
        }
        // Exactly these five actions are missing from the window; Set.copyOf ignores an id that is
        // reported more than once.
        assertEquals(Set.of(MindMapActionFactory.INSERT_IMAGE.getId(),
                MindMapActionFactory.CREATE_RELATIONSHIP.getId(),
                MindMapActionFactory.CREATE_BOUNDARY.getId(),
                MindMapActionFactory.CREATE_SUMMARY.getId(),
                MindMapActionFactory.MODIFY_HYPERLINK.getId()), Set.copyOf(notFound));

        viewer.getControl().notifyListeners(SWT.FocusIn, new Event());
        viewer.setSelection(new StructuredSelection(idea));
        // Enter adds a sibling right after the selected idea, at index 1, and selects it.
        keyDown(SWT.CR, '\r', 0);
        ITopic added = central.getChildren(ITopic.ATTACHED).get(1);
        assertEquals(List.of(idea, added, other), central.getChildren(ITopic.ATTACHED));
        assertEquals(List.of(added), ((IStructuredSelection) viewer.getSelection()).toList());
        // Tab then adds a child under the new idea, so the two undos reverse the child first and
        // the sibling second.
        keyDown(SWT.TAB, '\t', 0);
        assertEquals(1, added.getChildren(ITopic.ATTACHED).size());

        editor.getCommandStack().undo();
        assertFalse(added.hasChildren(ITopic.ATTACHED));
        editor.getCommandStack().undo();
        assertEquals(List.of(idea, other), central.getChildren(ITopic.ATTACHED));
    }

    @Test
    public void anIdeaGoesBeforeTheSelectionOrInItsPlaceAboveIt() {
        openWindow();
        viewer.getControl().notifyListeners(SWT.FocusIn, new Event());
        viewer.setSelection(new StructuredSelection(other));
        // Shift+Enter inserts the new idea before the selected one: [idea, before, other].
        keyDown(SWT.CR, '\r', SWT.SHIFT);
        ITopic before = central.getChildren(ITopic.ATTACHED).get(1);
        assertEquals(List.of(idea, before, other), central.getChildren(ITopic.ATTACHED));

        viewer.setSelection(new StructuredSelection(idea));
        // MOD1+Enter puts a new topic in idea's place at index 0 with idea as its only child; one
        // undo restores the flat list.
        keyDown(SWT.CR, '\r', SWT.MOD1);
        ITopic parent = central.getChildren(ITopic.ATTACHED).get(0);
        assertEquals(List.of(idea), parent.getChildren(ITopic.ATTACHED));
        editor.getCommandStack().undo();
        assertEquals(List.of(idea, before, other), central.getChildren(ITopic.ATTACHED));
    }

    @Test
    public void collapseAllFollowsTheFoldedStateOfTheSheet() {
        // Removing other leaves idea as central's only child, so a single collapse folds
        // everything that can be folded.
        central.remove(other);
        openWindow();
        IAction collapseAll = viewer.getAdapter(IActionRegistry.class)
                .getAction(MindMapActionFactory.COLLAPSE_ALL.getId());
        viewer.setSelection(new StructuredSelection(viewer.getSheet()));
        // Collapse All is enabled for a sheet selection while something is still unfolded.
        assertTrue(collapseAll.isEnabled());
        collapseAll.run();
        assertTrue(idea.isFolded());
        ((org.fenbevo.gef.ui.actions.ISelectionAction) collapseAll)
                .setSelection(new StructuredSelection(viewer.getSheet()));
        // Setting the selection again makes the action recompute its state; with everything folded
        // it is now disabled.
        assertFalse(collapseAll.isEnabled());
    }

    @Test
    public void copyPutsTheTitlesOnTheClipboardAndEditTitleEditsInPlace() {
        openWindow();
        viewer.setSelection(new StructuredSelection(new Object[] { idea, other }));
        // Copying two topics puts their titles on the clipboard in selection order, separated by a
        // newline.
        viewer.getAdapter(IActionRegistry.class).getAction("copy").run();
        Clipboard clipboard = new Clipboard(viewer.getControl().getDisplay());
        assertEquals("Idea\nOther", clipboard.getContents(TextTransfer.getInstance()));
        // The clipboard holds a system resource and must be disposed.
        clipboard.dispose();

        viewer.setSelection(new StructuredSelection(idea));
        viewer.getAdapter(IActionRegistry.class)
                .getAction(MindMapActionFactory.EDIT_TITLE.getId()).run();
        // Edit Title opens an in-place Text under the viewer control; DefaultSelection commits its
        // content as one undoable title change.
        org.eclipse.swt.widgets.Text text = Brainstorm.find(viewer.getControl(),
                org.eclipse.swt.widgets.Text.class, t -> true);
        text.setText("Better idea");
        text.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals("Better idea", idea.getTitleText());
        editor.getCommandStack().undo();
        assertEquals("Idea", idea.getTitleText());
    }

    @Test
    public void contextMenuOffersTheActionsAlignmentAndTimer() {
        openWindow();
        viewer.setSelection(new StructuredSelection(idea));
        org.eclipse.swt.widgets.Menu menu = ((ContextMenuService) viewer
                .getService(ContextMenuService.class)).getMenu();
        // The Show event fills the menu; item texts are cut at the tab so that the accelerator
        // part is dropped.
        menu.notifyListeners(SWT.Show, new Event());
        List<String> texts = new ArrayList<String>();
        for (MenuItem item : menu.getItems())
            texts.add(item.getText().split("\t")[0]);
        assertTrue(texts.containsAll(List.of("Edit Title", "Collapse All", "Extend All", "Align",
                "Show Timer")), texts.toString());
        menu.notifyListeners(SWT.Hide, new Event());
    }

    @Test
    public void backgroundPopupColoursTheSelectedSheet() {
        openWindow();
        viewer.setSelection(new StructuredSelection(viewer.getSheet()));
        BackgroundPopup popup = new BackgroundPopup(viewer);
        popup.open();
        // Each colour swatch is a Canvas carrying its RGB as data; releasing the mouse on the red
        // one sets the sheet background.
        org.eclipse.swt.widgets.Canvas red = Brainstorm.find(popup.getShell(),
                org.eclipse.swt.widgets.Canvas.class, swatch -> new RGB(255, 0, 0).equals(swatch
                        .getData()));
        red.notifyListeners(SWT.MouseUp, new Event());
        popup.close();
        Workbench.processEvents();
        assertEquals(new RGB(255, 0, 0), figureOf(viewer.getSheet()).getBackgroundColor().getRGB());
        editor.getCommandStack().undo();
        // Undo returns the sheet to its white background.
        assertEquals(new RGB(255, 255, 255),
                figureOf(viewer.getSheet()).getBackgroundColor().getRGB());
    }

    @Test
    public void selectionInTheWindowGoesToItsPageOfTheSourceEditor() throws Exception {
        // Builds a workbook with two sheets, with the topic on the first, and opens it in a new
        // editor that replaces the one from openEditor.
        IWorkbook workbook = WorkbookFiles.newWorkbook();
        ISheet second = workbook.createSheet();
        workbook.addSheet(second);
        ITopic topic = workbook.createTopic();
        workbook.getSheets().get(0).getRootTopic().add(topic, ITopic.ATTACHED);
        editor = (MindMapEditor) Workbench.page().openEditor(
                new MindMapEditorInput(workbook, null), WorkbookFiles.EDITOR_ID);
        openWindow();
        // Moves the editor to the second page so that the click must bring it back.
        editor.setActivePage(1);

        // Clicking the topic in the window switches the source editor to page 0 and selects the
        // topic in both that page and the window.
        Brainstorm.click(viewer, figureOf(topic), viewer.findPart(topic), true);
        assertEquals(0, editor.getActivePageInstance().getIndex());
        assertEquals(List.of(topic), ((IStructuredSelection) editor.getActivePageInstance()
                .getViewer().getSelection()).toList());
        assertEquals(List.of(topic), ((IStructuredSelection) viewer.getSelection()).toList());
    }

    private void runAction(String id) {
        // Takes the action from the window's registry, not from the editor, and processes the
        // events it posts.
        viewer.getAdapter(IActionRegistry.class).getAction(id).run();
        Workbench.processEvents();
    }

    @Test
    public void labelsNotesDrillDownAndActualSize() {
        openWindow();
        viewer.setSelection(new StructuredSelection(idea));
        runAction(MindMapActionFactory.EDIT_LABEL.getId());
        org.eclipse.swt.widgets.Text text = Brainstorm.find(viewer.getControl(),
                org.eclipse.swt.widgets.Text.class, t -> true);
        // Comma-separated labels become a set of two, without the space after the comma.
        text.setText("red, green");
        text.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals(java.util.Set.of("red", "green"), idea.getLabels());

        Shell before = viewer.getControl().getDisplay().getActiveShell();
        runAction(MindMapActionFactory.EDIT_NOTES.getId());
        Shell popup = null;
        // The notes popup is found as a shell other than the one that was active before,
        // containing a multi-line Text.
        for (Shell shell : viewer.getControl().getDisplay().getShells()) {
            if (shell != before && Brainstorm.find(shell, org.eclipse.swt.widgets.Text.class,
                    t -> (t.getStyle() & SWT.MULTI) != 0) != null)
                popup = shell;
        }
        Brainstorm.find(popup, org.eclipse.swt.widgets.Text.class, t -> true).setText("Why");
        // Closing the popup commits its text as the topic's notes.
        popup.close();
        assertEquals("Why", idea.getNotes().getPlainText());

        viewer.getZoomManager().setScale(2);
        // Actual Size resets the zoom from 2 to 1.0.
        runAction(MindMapActionFactory.ACTUAL_SIZE.getId());
        assertEquals(1.0, viewer.getZoomManager().getScale());

        // Drilling down makes idea the central topic, so other, outside that subtree, has no part
        // in the viewer.
        runAction(MindMapActionFactory.DRILL_DOWN.getId());
        assertSame(idea, viewer.getCentralTopic());
        assertNull(viewer.findPart(other));
    }

}
