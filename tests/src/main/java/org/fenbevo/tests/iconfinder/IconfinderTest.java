/*
 * Tests the icon search page: searching, result paging and history, filters, the icon set popup,
 * and inserting icons into a map from the context menu or by drag and drop. Each test builds the
 * page's main page in its own shell, with a child Eclipse context that records which context menus
 * the page registers, and reads results from the page's IconfinderViewer. Searches run in the
 * background, so every check first waits until the "Loading..." label is gone. One test reaches
 * the older model part, which opens behind its licence gate, and calls past that gate with
 * behindGate.
 */
package org.fenbevo.tests.iconfinder;

import static org.fenbevo.tests.styleeditor.StyleFixtures.behindGate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ITopic;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.gallery.FramePart;
import org.fenbevo.ui.internal.e4models.IModelPartContext;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.iconfinder.IconSessionManager;
import org.fenbevo.ui.internal.iconfinder.IconfinderCore;
import org.fenbevo.ui.internal.iconfinder.IconfinderIconTransfer;
import org.fenbevo.ui.internal.iconfinder.IconfinderModelPage;
import org.fenbevo.ui.internal.iconfinder.IconfinderViewer;
import org.fenbevo.ui.internal.iconfinder.model.Icon;
import org.fenbevo.ui.internal.iconfinder.model.SearchIconSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The icon search page against the icon service stand-in that run.sh starts. The page is a pro
 * page: the tests begin behind its licence page, with the page's main page.
 */
public class IconfinderTest {

    /**
     * Opens the main page that the licence page would show.
     */
    public static class MainPage extends IconfinderModelPage {
        /**
         * Builds the main page straight into the parent, skipping the licence page that would
         * otherwise be shown first.
         */
        Control open(Composite parent) {
            return createMainPage(parent);
        }
    }

    private Shell shell;

    private MainPage page;

    private IconfinderViewer viewer;

    /**
     * Filled by the IModelPartContext that openPage puts in the context, with one menu id for each
     * context menu the page registers.
     */
    private final List<String> contextMenus = new ArrayList<String>();

    @BeforeEach
    public void openPage() {
        IEclipseContext context = Workbench.window().getService(IEclipseContext.class)
                .createChild();
        // A child of the window context is used, so this recording IModelPartContext is seen only
        // by the page made from it.
        context.set(IModelPartContext.class, (control, menuId) -> contextMenus.add(menuId));
        page = ContextInjectionFactory.make(MainPage.class, context);
        shell = new Shell(Workbench.window().getShell());
        shell.setLayout(new FillLayout());
        page.open(shell);
        // The shell is sized before it opens, so the viewer lays out its frames at a fixed size
        // and the click coordinates taken from them are stable.
        shell.setSize(500, 700);
        shell.open();
        // The viewer is asked for only after open, once createMainPage has built it.
        viewer = page.getAdapter(IconfinderViewer.class);
    }

    @AfterEach
    public void closePage() {
        shell.dispose();
        Workbench.closeOpenedEditors();
    }

    /**
     * Types the text into the search field and presses Enter.
     */
    private List<?> search(String text) {
        // The first Text in the shell is the search field.
        Text field = Widgets.find(shell, Text.class, t -> true).get(0);
        field.setText(text);
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        field.notifyListeners(SWT.KeyDown, enter);
        // Fails the test if the search is still loading after the wait's limit of 20.
        assertTrue(Widgets.waitUntil(() -> !isLoading(), 20));
        return (List<?>) viewer.getInput();
    }

    private boolean isLoading() {
        // Searches every shell for the label, because loading can also show in popups.
        return Widgets.findInShells(Label.class, label -> label.isVisible()
                && "Loading...".equals(label.getText())) != null; //$NON-NLS-1$
    }

    private static Hyperlink link(String text) {
        return Widgets.findInShells(Hyperlink.class, link -> text.equals(link.getText()));
    }

    private Label label(String text) {
        return Widgets.find(shell, Label.class, label -> text.equals(label.getText())).get(0);
    }

    private static void press(Control control) {
        // A MouseDown alone is what the size and filter labels need to open their popups. The
        // event queue is then run so the popup appears.
        control.notifyListeners(SWT.MouseDown, new Event());
        Workbench.processEvents();
    }

    /**
     * The bounds of the element's frame on the viewer's canvas.
     */
    private Rectangle frameOf(Object element) {
        // Pending events are run first so that the frame has its final layout before its bounds
        // are read.
        Workbench.processEvents();
        IFigure frame = ((FramePart) viewer.findPart(element)).getFigure();
        Rectangle bounds = frame.getBounds().getCopy();
        // translateToAbsolute turns the figure's bounds into canvas coordinates, which is what
        // Widgets.click expects.
        frame.translateToAbsolute(bounds);
        return bounds;
    }

    @Test
    public void searchedIconIsInsertedFromContextMenuAtChosenSize() throws Exception {
        MindMapEditor editor = Workbench.openNewEditor();
        // Opening an editor should not add menus: the page has registered exactly its own context
        // menu.
        assertEquals(List.of(IconfinderModelPage.CONTEXT_MENU_ID), contextMenus);
        List<?> icons = search("chart bar"); //$NON-NLS-1$
        assertEquals(1, icons.size());

        // Opens the size choice from the label that shows the current size (64px), then picks
        // 128px.
        press(label("64px")); //$NON-NLS-1$
        Widgets.activate(link("128px")); //$NON-NLS-1$
        viewer.setSelection(new StructuredSelection(icons.get(0)));
        Workbench.window().getService(IHandlerService.class).executeCommand(
                "org.fenbevo.ui.iconfinder.insertIcon", null); //$NON-NLS-1$

        ITopic central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        String image = central.getChildren(ITopic.ATTACHED).get(0).getImage().getSource();
        // The topic's image is the icon's cached file, and the file is 128 pixels wide, so the
        // chosen size was used.
        assertEquals(IconfinderCore.getIconFile(((Icon) icons.get(0)).getIconId()).getPath(),
                image);
        assertEquals(128, new ImageData(image).width);
    }

    @Test
    public void iconDraggedOntoATopicIsInsertedUnderIt() {
        MindMapEditor editor = Workbench.openNewEditor();
        ITopic target = Workbench.addChild(editor.getWorkbook().getSheets().get(0)
                .getRootTopic(), "Target"); //$NON-NLS-1$
        Icon icon = (Icon) search("leaf").get(0); //$NON-NLS-1$
        IconfinderIconTransfer transfer = (IconfinderIconTransfer) IconfinderIconTransfer
                .getInstance();
        // The icon is written in the transfer's first native type, and that data is then dropped
        // onto the target topic.
        TransferData data = transfer.getSupportedTypes()[0];
        transfer.javaToNative(new Icon[] { icon }, data);
        assertTrue(Workbench.drop(editor, target, data));
        assertEquals(IconfinderCore.getIconFile(icon.getIconId()).getPath(), target
                .getChildren(ITopic.ATTACHED).get(0).getImage().getSource());
    }

    @Test
    public void filtersNarrowTheSearchUntilNothingIsFound() throws Exception {
        assertEquals(6, search("r").size()); //$NON-NLS-1$
        Workbench.window().getService(IHandlerService.class).executeCommand(
                "org.fenbevo.ui.iconfinder.showFilters", null); //$NON-NLS-1$
        Label category = label("All"); //$NON-NLS-1$
        assertTrue(category.isVisible());
        // Categories are fetched in the background, so the test waits until more than the single
        // All entry is there.
        assertTrue(Widgets.waitUntil(() -> IconfinderCore.getCategories().size() > 1, 20));
        press(category);
        Widgets.activate(link("Nature")); //$NON-NLS-1$
        assertTrue(Widgets.waitUntil(() -> !isLoading(), 20));
        assertEquals(3, ((List<?>) viewer.getInput()).size());

        // The style filter is opened from the second All label, the category label now reading
        // Nature.
        page.showStylesDialog(label("All")); //$NON-NLS-1$
        Widgets.activate(link("Flat")); //$NON-NLS-1$
        assertTrue(Widgets.waitUntil(() -> !isLoading(), 20));
        // Nature combined with Flat matches nothing, so the input is empty and the empty-result
        // label shows.
        assertTrue(((List<?>) viewer.getInput()).isEmpty());
        assertNotNull(Widgets.findInShells(Label.class, label -> label.isVisible()
                && "No icons found".equals(label.getText()))); //$NON-NLS-1$
    }

    @Test
    public void moreLoadsTheNextPageAndHistoryGoesBackAndForth() {
        List<?> first = search("shape"); //$NON-NLS-1$
        assertEquals(26, first.size());
        // A full first page has 25 icons plus the MORE_ICON marker as the 26th entry. Clicking it
        // replaces the marker with the next 5 icons, 30 in all.
        assertEquals(IconfinderViewer.MORE_ICON, first.get(25));
        Point more = frameOf(IconfinderViewer.MORE_ICON).getCenter();
        Widgets.click(viewer.getCanvas(), more.x, more.y, false);
        assertTrue(Widgets.waitUntil(() -> ((List<?>) viewer.getInput()).size() == 30, 20));

        search("leaf"); //$NON-NLS-1$
        ToolBar history = Widgets.find(shell, ToolBar.class, bar -> true).get(0);
        // Back returns to the shape search with its loaded second page (30). Forward is then
        // enabled and returns to the leaf search (1).
        Widgets.select(history.getItem(0));
        assertEquals(30, ((List<?>) viewer.getInput()).size());
        assertTrue(history.getItem(1).isEnabled());
        Widgets.select(history.getItem(1));
        assertEquals(1, ((List<?>) viewer.getInput()).size());
    }

    @Test
    public void iconsetPopupViewsAllIconsOfTheSet() {
        Icon icon = (Icon) search("calendar").get(0); //$NON-NLS-1$
        Rectangle frame = frameOf(icon);
        // The click lands 5 pixels inside the frame's bottom-right corner, where the icon set
        // popup opens.
        Widgets.click(viewer.getCanvas(), frame.right() - 5, frame.bottom() - 5, false);
        assertTrue(Widgets.waitUntil(() -> Widgets.findInShells(Label.class,
                label -> label.isVisible() && "Office Basics".equals(label.getText())) != null, 20));
        press(Widgets.findInShells(Label.class, label -> "View all".equals(label.getText()))); //$NON-NLS-1$
        assertTrue(Widgets.waitUntil(() -> !isLoading(), 20));
        // View all searches the icon's whole set, which holds 4 icons.
        assertEquals(4, ((List<?>) viewer.getInput()).size());
    }

    @Test
    public void removingTheFirstSessionAfterAnErrorKeepsTheRestReachable() {
        IconSessionManager sessions = new IconSessionManager();
        // The iconset: prefix in the query is what makes b an icon set session.
        SearchIconSession a = new SearchIconSession("a", "leaf", "All", "All"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        SearchIconSession b = new SearchIconSession("b", "iconset:x", "All", "All"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        sessions.addSession(a);
        sessions.addSession(b);
        assertTrue(b.isIconset());
        // Steps back from b to a, so a is current when it is removed. Then b becomes current and,
        // being first now, has nothing before it.
        sessions.backward();
        sessions.removeCurrentSession();
        assertEquals(b, sessions.getCurrentSession());
        assertFalse(sessions.hasPrevious());
    }

    @Test
    public void olderIconSearchPartShowsTheUnlicensedStateAndBehindItASearchListsTheIcons()
            throws Exception {
        MPart part = Widgets.showPart("org.fenbevo.ui.command.showModelPart", //$NON-NLS-1$
                "org.fenbevo.ui.modelPart.iconfinder", null); //$NON-NLS-1$
        try {
            // The part shows its unlicensed state as visible hyperlinks, so waiting for one shows
            // that the part has been built.
            assertTrue(Widgets.waitUntil(() -> !Widgets.find((Control) part.getWidget(),
                    Hyperlink.class, link -> link.isVisible()).isEmpty(), 10));

            // What the part shows with a valid licence.
            behindGate(part.getObject(), "showContentsPage"); //$NON-NLS-1$
            Text field = Widgets.find((Control) part.getWidget(), Text.class, Text::isVisible)
                    .get(0);
            field.setText("chart bar"); //$NON-NLS-1$
            Event enter = new Event();
            enter.keyCode = SWT.CR;
            field.notifyListeners(SWT.KeyDown, enter);
            // The viewer is fetched past the gate as well, since the part does not hand it out
            // directly.
            IconfinderViewer icons = (IconfinderViewer) behindGate(part.getObject(), "getViewer"); //$NON-NLS-1$
            assertTrue(Widgets.waitUntil(() -> icons.getInput() instanceof List
                    && !((List<?>) icons.getInput()).isEmpty(), 20));
            List<?> found = (List<?>) icons.getInput();
            assertEquals(1, found.size());
            // The same query on the main page finds the same icon id, so both pages search the
            // same service.
            assertEquals(((Icon) search("chart bar").get(0)).getIconId(), //$NON-NLS-1$
                    ((Icon) found.get(0)).getIconId());
        } finally {
            Workbench.window().getService(EPartService.class).hidePart(part);
        }
    }

}
