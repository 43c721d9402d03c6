/*
 * Tests the story editing mode of a map editor: creating stories, adding and deleting slides,
 * reordering them by dragging, previewing, the cover's title menu, the story menus and full-screen
 * play. Setup builds a workbook whose root holds A, with child A1, and B. It opens the workbook
 * through open, which the other presentation tests reuse, and keeps the editor's layout manager.
 * Teardown restores the default layout before closing the editors. Tests find the cover's SWT
 * controls by their data or text, fire mouse, selection and key events at them directly, and flush
 * the event queue after each step. Most changes go through the editor's command stack, so results
 * are checked through undo and redo as well.
 */
package org.fenbevo.tests.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuSeparator;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.Core;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.gallery.FrameFigure;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.editor.IEditorLayoutManager;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.editor.MindMapEditorInput;
import org.fenbevo.ui.internal.presentation.PresentationMessages;
import org.fenbevo.ui.internal.presentation.slide.AddStoryCommand;
import org.fenbevo.ui.internal.presentation.slide.PresentationEditorLayout;
import org.fenbevo.ui.internal.presentation.slide.PresentationSlide;
import org.fenbevo.ui.internal.presentation.slide.PresentationStory;
import org.fenbevo.ui.internal.presentation.slide.PresentationStoryManager;
import org.fenbevo.ui.internal.presentation.slide.PresentationStoryPage;
import org.fenbevo.ui.internal.presentation.slide.PresentationStoryWindow;
import org.fenbevo.ui.internal.presentation.slide.SelectionSpliter;
import org.fenbevo.ui.internal.presentation.slide.StoryMenu;
import org.fenbevo.ui.internal.presentation.slide.StoryMenu2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fenbevo.verify.ui.VerifyWizardPage20141031;

public class StoryTest {

    /**
     * The command id run through the handler service, and the id the title-menu test expects to
     * see executed.
     */
    private static final String NEW_STORY = "org.fenbevo.ui.menu.pro.command.presentation.newstory"; //$NON-NLS-1$

    private IWorkbook workbook;

    private MindMapEditor editor;

    /**
     * The active layout is null in the plain map view and a PresentationEditorLayout while a story
     * covers the editor.
     */
    private IEditorLayoutManager layouts;

    private ITopic a;

    private ITopic a1;

    private ITopic b;

    @BeforeEach
    public void openEditor() throws Exception {
        workbook = WorkbookFiles.newWorkbook();
        ITopic central = workbook.getSheets().get(0).getRootTopic();
        a = Workbench.addChild(central, "A"); //$NON-NLS-1$
        a1 = Workbench.addChild(a, "A1"); //$NON-NLS-1$
        b = Workbench.addChild(central, "B"); //$NON-NLS-1$
        editor = open(workbook);
        layouts = editor.getAdapter(IEditorLayoutManager.class);
        Workbench.processEvents();
    }

    /** Opens the map editor on the workbook. */
    static MindMapEditor open(IWorkbook workbook) throws PartInitException {
        // Wraps the workbook in an editor input with a null second argument and opens it under the
        // map editor's id.
        return (MindMapEditor) Workbench.page().openEditor(new MindMapEditorInput(workbook, null),
                WorkbookFiles.EDITOR_ID);
    }

    @AfterEach
    public void closeEditor() {
        Workbench.processEvents();
        // Restoring the default layout means no story cover is active when the editors close.
        layouts.restoreDefault();
        Workbench.closeOpenedEditors();
    }

    /**
     * Makes a story as NewStoryHandler's runnable does behind the licence gate, once the View >
     * Stories menu that holds it has listed the stories.
     */
    private PresentationStory newStory() {
        // The list the menu fills is thrown away; only the call is needed before the story is
        // made.
        new StoryMenu().aboutToShow(new ArrayList<MMenuElement>());
        PresentationStory story = PresentationStoryManager.instance.createStory(workbook);
        // The story is added as a command, so an undo removes both the story and its cover.
        editor.getCommandStack().execute(new AddStoryCommand(workbook, story, editor));
        Workbench.processEvents();
        return story;
    }

    /** The cover's control of the type whose data "dataType" is the type. */
    private Label coverButton(String type) {
        // Returns the first label whose "dataType" data matches, or null once the cover is gone;
        // tests use the null result to see that the cover was removed.
        for (Label label : Workbench.find(editor.getSite().getShell(), Label.class)) {
            if (type.equals(label.getData("dataType"))) //$NON-NLS-1$
                return label;
        }
        return null;
    }

    private static void press(Control control) {
        // Cover labels are pressed with a bare MouseDown, with no position or button set.
        control.notifyListeners(SWT.MouseDown, new Event());
        Workbench.processEvents();
    }

    private void selectOnMap(ITopic... topics) {
        // Sets the selection on the active page's viewer, which is what the cover's add button
        // reads.
        editor.getActivePageInstance().getViewer().setSelection(new StructuredSelection(topics));
        Workbench.processEvents();
    }

    private PresentationStory storyWithSlides() {
        // Adds two slides, one from A and one from B, through the cover's add button.
        PresentationStory story = newStory();
        selectOnMap(a, b);
        press(coverButton("add")); //$NON-NLS-1$
        return story;
    }

    /** The gallery's canvas: the one whose figures are frames. */
    private FigureCanvas gallery() {
        // Returns the first canvas that holds any FrameFigure, or null when there is none, as when
        // the current story has no slides.
        for (FigureCanvas canvas : Workbench.find(editor.getSite().getShell(), FigureCanvas.class)) {
            if (!frames(canvas.getContents()).isEmpty())
                return canvas;
        }
        return null;
    }

    /**
     * Depth-first, each figure before its children, so the frames come back in figure-tree order.
     */
    private static List<FrameFigure> frames(IFigure figure) {
        List<FrameFigure> frames = new ArrayList<FrameFigure>();
        if (figure instanceof FrameFigure)
            frames.add((FrameFigure) figure);
        for (Object child : figure.getChildren())
            frames.addAll(frames((IFigure) child));
        return frames;
    }

    /** A mouse event of the type at the frame's centre (or left edge), in canvas coordinates. */
    private static void mouse(FigureCanvas canvas, FrameFigure frame, int type, boolean left) {
        Workbench.processEvents();
        // The bounds are copied before translateToAbsolute because that call changes the rectangle
        // in place, which would otherwise move the frame's own bounds.
        Rectangle bounds = frame.getBounds().getCopy();
        frame.translateToAbsolute(bounds);
        Event event = new Event();
        event.button = 1;
        // With left set, the point is 2 pixels inside the frame's left edge; dragging uses this as
        // the drop point.
        event.x = left ? bounds.x + 2 : bounds.getCenter().x;
        event.y = bounds.getCenter().y;
        // MouseDown carries no button mask, while moves and ups carry BUTTON1 so they read as
        // moves with the left button held.
        event.stateMask = type == SWT.MouseDown ? 0 : SWT.BUTTON1;
        canvas.notifyListeners(type, event);
        Workbench.processEvents();
    }

    @Test
    public void newStoryIsRefusedWithoutLicence() throws Exception {
        // Without a licence the command makes no story and leaves no layout active.
        PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(NEW_STORY, null);
        Workbench.processEvents();
        assertTrue(PresentationStoryManager.instance.getStories(workbook).isEmpty());
        assertNull(layouts.getActiveLayout());
    }

    @Test
    public void newStoryCoversTheEditorUndoably() {
        PresentationStory story = newStory();
        // The first story is named "Story 1" and can be looked up by its id; it covers the editor
        // and marks the shell as being in slide mode.
        assertEquals("Story 1", story.getName()); //$NON-NLS-1$
        assertSame(story, PresentationStoryManager.instance.getStory(workbook, story.getId()));
        assertInstanceOf(PresentationEditorLayout.class, layouts.getActiveLayout());
        assertNotNull(coverButton("add")); //$NON-NLS-1$
        assertTrue(Boolean.TRUE.equals(editor.getSite().getShell().getData("isSlideBaseMode"))); //$NON-NLS-1$
        // Undo removes the story, the layout and the cover, and the map page is visible again.
        editor.getCommandStack().undo();
        Workbench.processEvents();
        assertTrue(PresentationStoryManager.instance.getStories(workbook).isEmpty());
        assertNull(layouts.getActiveLayout());
        assertNull(coverButton("add")); //$NON-NLS-1$
        assertTrue(editor.getActivePageInstance().getControl().isVisible());
    }

    @Test
    public void slidesAreAddedFromTheSelectionWithPreviewsAndDeletedUndoably() throws Exception {
        PresentationStory story = storyWithSlides();
        // Two slides from A and B; the first is a "topic" slide whose parent is A, and its preview
        // image is stored in the manifest under the slide's resource id.
        assertEquals(2, story.getSlidesSize());
        PresentationSlide slide = story.getSlides().get(0);
        assertEquals("topic", slide.getType()); //$NON-NLS-1$
        assertSame(a, slide.getParent());
        assertNotNull(workbook.getManifest().getFileEntry(slide.getResourceRef().getResourceId()));
        // The workbook is saved to memory and loaded again to show that the slides are kept with
        // it.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        workbook.save(saved);
        IWorkbook reopened = Core.getWorkbookBuilder()
                .loadFromStream(new ByteArrayInputStream(saved.toByteArray()));
        assertEquals(2, PresentationStoryManager.instance.getStories(reopened).get(0)
                .getSlidesSize());
        // Undo empties the story and redo restores both slides.
        editor.getCommandStack().undo();
        assertEquals(0, story.getSlidesSize());
        editor.getCommandStack().redo();
        Workbench.processEvents();
        assertEquals(2, story.getSlidesSize());

        // Delete (the key's command) on the slide selected in the gallery
        FigureCanvas gallery = gallery();
        assertEquals(2, frames(gallery.getContents()).size());
        // A press on the first frame selects slide A, and FocusIn gives the gallery focus, as a
        // real click would.
        mouse(gallery, frames(gallery.getContents()).get(0), SWT.MouseDown, false);
        gallery.notifyListeners(SWT.FocusIn, new Event());
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        // A context snapshot with the editor's shell as the active shell, in which the standard
        // delete command is run as the Delete key would run it.
        IEvaluationContext context = handlers.createContextSnapshot(false);
        context.addVariable(ISources.ACTIVE_SHELL_NAME, editor.getSite().getShell());
        handlers.executeCommandInContext(ParameterizedCommand.generateCommand(PlatformUI
                .getWorkbench().getService(ICommandService.class)
                .getCommand("org.eclipse.ui.edit.delete"), null), null, context); //$NON-NLS-1$
        Workbench.processEvents();
        // Only B's slide is left; undo puts back the very same slide object for A at index 0.
        assertEquals(1, story.getSlidesSize());
        assertSame(b, story.getSlides().get(0).getParent());
        editor.getCommandStack().undo();
        assertSame(slide, story.getSlides().get(0));
    }

    @Test
    public void selectionSplitsIntoSlidesByAncestry() {
        // Selected as a1, b, a: A and its descendant A1 form one slide, ordered A then A1, and B
        // forms the second.
        StructuredSelection selection = new StructuredSelection(new Object[] { a1, b, a });
        assertEquals(2, SelectionSpliter.instance.split(selection).size());
        assertEquals(List.of(a, a1), List.of(SelectionSpliter.instance.split(selection).get(0)));
        // A topic mixed with a sheet cannot be split, and an empty selection splits into no
        // slides.
        assertFalse(SelectionSpliter.instance.canSplit(new StructuredSelection(new Object[] { a,
                workbook.getSheets().get(0) })));
        assertTrue(SelectionSpliter.instance.split(StructuredSelection.EMPTY).isEmpty());
    }

    @Test
    public void slidesAreReorderedByDraggingUndoably() {
        PresentationStory story = storyWithSlides();
        PresentationSlide slideA = story.getSlides().get(0);
        FigureCanvas gallery = gallery();
        List<FrameFigure> frames = frames(gallery.getContents());
        // Presses on B's frame, then moves and releases at the left edge of A's frame, which drops
        // B before A and moves A to index 1.
        mouse(gallery, frames.get(1), SWT.MouseDown, false);
        mouse(gallery, frames.get(0), SWT.MouseMove, true);
        mouse(gallery, frames.get(0), SWT.MouseUp, true);
        assertSame(slideA, story.getSlides().get(1));
        // The reordering is one command, so undo puts A back first.
        editor.getCommandStack().undo();
        assertSame(slideA, story.getSlides().get(0));
    }

    @Test
    public void aSelectedSlideIsPreviewedUntilExit() {
        PresentationStory story = storyWithSlides();
        FigureCanvas gallery = gallery();
        // Pressing B's frame previews that slide.
        mouse(gallery, frames(gallery.getContents()).get(1), SWT.MouseDown, false);
        Composite preview = null;
        // Keeps the last composite that carries the "PresentationStoryPage" data.
        for (Composite c : Workbench.find(editor.getSite().getShell(), Composite.class)) {
            if (c.getData("PresentationStoryPage") != null) //$NON-NLS-1$
                preview = c;
        }
        PresentationStoryPage page = (PresentationStoryPage) preview.getData("PresentationStoryPage"); //$NON-NLS-1$
        // The preview is the top control of its parent's StackLayout; it shows B's owned sheet and
        // hides A's figure.
        StackLayout main = (StackLayout) preview.getParent().getLayout();
        assertSame(preview, main.topControl);
        assertSame(b.getOwnedSheet(), page.getInput().getSheet());
        assertFalse(((IGraphicalPart) page.getViewer().findPart(a)).getFigure().isVisible());
        // The cover's exit button brings another control back to the top of the stack.
        press(coverButton("exit")); //$NON-NLS-1$
        assertFalse(preview == main.topControl);
    }

    @Test
    public void refreshDropsTheSlidesOfDeletedTopics() {
        PresentationStory story = storyWithSlides();
        // Removing B leaves its slide in the story with a null parent until the slides are
        // refreshed.
        b.getParent().remove(b);
        assertNull(story.getSlides().get(1).getParent());
        // Finds the refresh tool item by its tooltip text in any toolbar of the shell and selects
        // it; this drops B's slide.
        for (ToolBar toolBar : Workbench.find(editor.getSite().getShell(), ToolBar.class)) {
            for (ToolItem item : toolBar.getItems()) {
                if ("Refresh the slides".equals(item.getToolTipText())) //$NON-NLS-1$
                    item.notifyListeners(SWT.Selection, new Event());
            }
        }
        Workbench.processEvents();
        assertEquals(1, story.getSlidesSize());
    }

    /** The cover's title while it shows the story. */
    private Label title(PresentationStory story) {
        for (Label label : Workbench.find(editor.getSite().getShell(), Label.class)) {
            if (story.getName().equals(label.getText()))
                return label;
        }
        return null;
    }

    /** Clicks the cover's title of the story and chooses the item of the menu that opens. */
    private void chooseInTitleMenu(PresentationStory story, String item) {
        // A display filter catches the Show event of whichever menu the click opens; the
        // one-element array lets the anonymous listener store it.
        final Menu[] shown = new Menu[1];
        Listener listener = new Listener() {
            public void handleEvent(Event event) {
                shown[0] = (Menu) event.widget;
            }
        };
        Display.getCurrent().addFilter(SWT.Show, listener);
        try {
            Event click = new Event();
            click.button = 1;
            title(story).notifyListeners(SWT.MouseUp, click);
            Workbench.processEvents();
        } finally {
            // The filter is removed in finally so that it never outlives the click.
            Display.getCurrent().removeFilter(SWT.Show, listener);
        }
        // The menu is hidden before the choice is made, and Selection is sent to every item whose
        // text starts with the given string. If no menu opened, shown[0] is null and this line
        // throws.
        shown[0].setVisible(false);
        for (MenuItem menuItem : shown[0].getItems()) {
            if (menuItem.getText().startsWith(item))
                menuItem.notifyListeners(SWT.Selection, new Event());
        }
        Workbench.processEvents();
    }

    @Test
    public void titleMenuSwitchesToTheOtherStoryAndRunsNewStory() {
        // The new second story has no slides, so no gallery shows; choosing "Story 1" switches
        // back to its title and its two frames.
        PresentationStory first = storyWithSlides();
        PresentationStory second = newStory();
        assertNull(gallery());
        chooseInTitleMenu(second, "Story 1"); //$NON-NLS-1$
        assertNotNull(title(first));
        assertEquals(2, frames(gallery().getContents()).size());

        final List<String> run = new ArrayList<String>();
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        // Records every command id executed while the menu item is chosen; exactly one, NEW_STORY,
        // must run.
        IExecutionListener listener = new IExecutionListener() {
            public void preExecute(String commandId, ExecutionEvent event) {
                run.add(commandId);
            }

            public void postExecuteSuccess(String commandId, Object returnValue) {
            }

            public void postExecuteFailure(String commandId, ExecutionException exception) {
            }

            public void notHandled(String commandId, NotHandledException exception) {
            }
        };
        commands.addExecutionListener(listener);
        try {
            chooseInTitleMenu(first,
                    PresentationMessages.PresentationStoryEditCover_createStory_actionText);
        } finally {
            commands.removeExecutionListener(listener);
        }
        assertEquals(List.of(NEW_STORY), run);
        // refused without licence
        assertEquals(2, PresentationStoryManager.instance.getStories(workbook).size());
    }

    @Test
    public void titleMenuRenamesTheStoryInPlace() {
        // Two stories are made so that the renamed one is "Story 2".
        newStory();
        PresentationStory story = newStory();
        Label title = title(story);
        chooseInTitleMenu(story, PresentationMessages.PresentationStoryEditCover_Menu_Rename);
        Text text = Workbench.find(title.getParent(), Text.class).get(0);
        // The name follows the text as it is typed, before Enter; DefaultSelection then updates
        // the title and disposes the editor text, and the sheet's title is left unchanged.
        text.setText("Overview"); //$NON-NLS-1$
        assertEquals("Overview", story.getName()); //$NON-NLS-1$
        text.notifyListeners(SWT.DefaultSelection, new Event());
        Workbench.processEvents();
        assertEquals("Overview", title.getText()); //$NON-NLS-1$
        assertTrue(text.isDisposed());
        assertEquals("Sheet 1", workbook.getSheets().get(0).getTitleText()); //$NON-NLS-1$
    }

    @Test
    public void cancellingTheRenameKeepsTheStoryName() {
        newStory();
        PresentationStory story = newStory();
        Label title = title(story);
        chooseInTitleMenu(story, PresentationMessages.PresentationStoryEditCover_Menu_Rename);
        Text text = Workbench.find(title.getParent(), Text.class).get(0);
        text.setText("Overview"); //$NON-NLS-1$
        // Escape, sent as a Traverse event, brings back "Story 2" even though the text was changed
        // to "Overview".
        Event escape = new Event();
        escape.detail = SWT.TRAVERSE_ESCAPE;
        text.notifyListeners(SWT.Traverse, escape);
        Workbench.processEvents();
        assertEquals("Story 2", story.getName()); //$NON-NLS-1$
        assertEquals("Story 2", title.getText()); //$NON-NLS-1$
    }

    @Test
    public void titleMenuDeletesTheStoryOnceConfirmedUndoably() throws Exception {
        PresentationStory first = newStory();
        PresentationStory story = newStory();
        // The confirmation dialog is answered Yes; deleting leaves only the first story, which
        // becomes current.
        Widgets.whenOpen(MessageDialog.class,
                shell -> Widgets.press(shell, IDialogConstants.YES_LABEL), () -> {
                    chooseInTitleMenu(story,
                            PresentationMessages.PresentationStoryEditCover_Menu_Delete);
                    return null;
                });
        assertEquals(List.of(first), PresentationStoryManager.instance.getStories(workbook));
        PresentationEditorLayout layout = (PresentationEditorLayout) layouts.getActiveLayout();
        assertSame(first, layout.getCurrentStory());
        // Undo puts the deleted story back at index 1 and makes it current again.
        editor.getCommandStack().undo();
        Workbench.processEvents();
        assertSame(story, PresentationStoryManager.instance.getStories(workbook).get(1));
        assertSame(story, layout.getCurrentStory());
    }

    @Test
    public void titleMenuExportOpensTheWizardOnItsLicencePage() throws Exception {
        newStory();
        PresentationStory story = storyWithSlides();
        final List<IWizardPage> pages = new ArrayList<IWizardPage>();
        // Records the wizard's current page when it opens; it is the licence page, which is not
        // complete.
        Widgets.whenOpen(WizardDialog.class,
                shell -> pages.add(((WizardDialog) shell.getData()).getCurrentPage()), () -> {
                    chooseInTitleMenu(story,
                            PresentationMessages.PresentationStoryEditCover_exportStoryPPT_actionText);
                    return null;
                });
        assertInstanceOf(VerifyWizardPage20141031.class, pages.get(0));
        assertFalse(pages.get(0).isPageComplete());
    }

    @Test
    public void storyMenusListTheStoriesAndOpeningIsRefusedWithoutLicence() {
        PresentationStory story = newStory();
        // The cover is removed so the menus are tested from the plain map view.
        layouts.restoreDefault();
        List<MMenuElement> items = new ArrayList<MMenuElement>();
        new StoryMenu().aboutToShow(items);
        // One item per story, whose container data is the story id, followed by a separator.
        assertEquals(2, items.size());
        assertEquals(story.getId(), ((MDirectMenuItem) items.get(0)).getContainerData());
        assertEquals("Story 1", ((MDirectMenuItem) items.get(0)).getLabel()); //$NON-NLS-1$
        assertInstanceOf(MMenuSeparator.class, items.get(1));

        // StoryMenu2 fills one action per story; running it without a licence leaves no layout
        // active.
        StoryMenu2 menu2 = new StoryMenu2();
        menu2.initialize(Workbench.window());
        MenuManager manager = new MenuManager();
        menu2.fillMenu(manager);
        ActionContributionItem item = (ActionContributionItem) manager.getItems()[0];
        assertEquals("Story 1", item.getAction().getText()); //$NON-NLS-1$
        item.getAction().run();
        Workbench.processEvents();
        assertNull(layouts.getActiveLayout());
    }

    @Test
    public void playShowsTheStoryFullScreenSlideBySlide() throws Throwable {
        PresentationStory story = storyWithSlides();
        final List<Object> seen = new ArrayList<Object>();
        // In the play window, ARROW_RIGHT moves on to B's slide, where A's figure is hidden; the
        // window is closed inside the handler so that the press returns.
        Widgets.whenOpen(PresentationStoryWindow.class,
                shell -> {
                    PresentationStoryWindow window = (PresentationStoryWindow) shell.getData();
                    seen.add(window.getCurrentPage());
                    Event key = new Event();
                    key.type = SWT.KeyDown;
                    key.keyCode = SWT.ARROW_RIGHT;
                    window.handleEvent(key);
                    seen.add(Boolean.valueOf(((IGraphicalPart) window.getCurrentPage()
                            .getViewer().findPart(a)).getFigure().isVisible()));
                    window.close();
                }, () -> {
                    press(coverButton("play")); //$NON-NLS-1$
                    return null;
                });
        assertInstanceOf(PresentationStoryPage.class, seen.get(0));
        assertEquals(Boolean.FALSE, seen.get(1));
        // Playing leaves the story's two slides untouched.
        assertEquals(2, story.getSlidesSize());
    }

}
