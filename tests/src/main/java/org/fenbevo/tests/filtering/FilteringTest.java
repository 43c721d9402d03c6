/*
 * Checks that the map filter dims the topics lacking the markers or labels chosen in the Filter
 * view, the editor toolbar's funnel menu, the Show All commands and the advanced filter dialog.
 * Each test opens a new editor with two topics: Task, carrying marker priority-1 and label urgent,
 * and Other, carrying marker task-half. Dimming is judged by painting the whole canvas into an
 * image and comparing the red of a box's top-left border pixel with PLAIN. The viewer's
 * FilterService is shared state that tests set directly, read through hasFilter and
 * isSingleFilter, and clear. Steps that sit behind a licence check are run through
 * StyleFixtures.behindGate and runBehindGate.
 */
package org.fenbevo.tests.filtering;

import static org.fenbevo.tests.styleeditor.StyleFixtures.behindGate;
import static org.fenbevo.tests.styleeditor.StyleFixtures.runBehindGate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.mindmap.filtering.AdvancedFilterDialog;
import org.fenbevo.ui.internal.mindmap.filtering.FilterService;
import org.fenbevo.ui.internal.mindmap.filtering.OpenAvcancedFilterDialogHandler;
import org.fenbevo.ui.internal.mindmap.filtering.ShowAllActionDelegate;
import org.fenbevo.ui.internal.mindmap.filtering.ShowAllHandler;
import org.fenbevo.ui.internal.mindmap.filtering.ShowFilterViewAction;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class FilteringTest {

    /** The shade of a topic box's border: ColorConstants.gray while the topic is not dimmed. */
    private static final int PLAIN = 128;

    private MindMapEditor editor;

    private GraphicalViewer viewer;

    /**
     * Taken from the viewer, so it filters only this editor's map.
     */
    private FilterService service;

    private ITopic task;

    private ITopic other;

    @BeforeEach
    public void openEditor() {
        editor = Workbench.openNewEditor();
        viewer = (GraphicalViewer) editor.getActivePageInstance().getViewer();
        service = (FilterService) viewer.getService(FilterService.class);
        ITopic central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        task = Workbench.addChild(central, "Task");
        other = Workbench.addChild(central, "Other");
        task.addMarker("priority-1");
        other.addMarker("task-half");
        task.setLabels(Set.of("urgent"));
        // Refreshed so the figures carry the newly added markers and labels before any table is
        // read or canvas painted.
        viewer.getRootPart().getContents().refresh();
        Workbench.processEvents();
    }

    @AfterEach
    public void closeEditors() {
        Workbench.closeOpenedEditors();
        // The Filter view is a workbench view that outlives the editors, so it is hidden here so
        // the next test starts without it.
        Workbench.page().hideView(Workbench.page().findView("org.fenbevo.ui.FilterView"));
    }

    /** Paints the editor's canvas and reads the red of the topic box's top-left border pixel. */
    private int shade(ITopic topic) {
        IFigure box = ((IGraphicalPart) viewer.findPart(topic)).getFigure();
        // getBounds returns the figure's own rectangle; translating a copy leaves the figure's
        // bounds untouched.
        Rectangle bounds = box.getBounds().getCopy();
        box.translateToAbsolute(bounds);
        IFigure root = viewer.getCanvas().getLightweightSystem().getRootFigure();
        // Validated first so layout is current and the box is at the bounds just read.
        root.validate();
        Image image = new Image(Display.getCurrent(), root.getSize().width, root.getSize().height);
        GC gc = new GC(image);
        SWTGraphics graphics = new SWTGraphics(gc);
        root.paint(graphics);
        // Graphics and GC are disposed before the image data is read, and the image right after,
        // so every call frees its native resources.
        graphics.dispose();
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        // palette.getRGB works for both direct and indexed palettes; the gray border of a plain
        // box gives red 128.
        return data.palette.getRGB(data.getPixel(bounds.x, bounds.y)).red;
    }

    /** Checks the row as a click on its box does. */
    private static void check(Table table, String text) {
        for (TableItem item : table.getItems()) {
            if (item.getText().equals(text)) {
                // setChecked alone notifies no listener, so the Selection event with detail CHECK
                // that a click on the box sends is fired as well.
                item.setChecked(true);
                Event event = new Event();
                event.item = item;
                event.detail = SWT.CHECK;
                table.notifyListeners(SWT.Selection, event);
                return;
            }
        }
        // Rows are matched on their exact text; none matching fails the test.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void filterViewIsUnlicensedAndItsSectionsDimTheTopicsWithoutTheCheckedMarkersAndLabels()
            throws Exception {
        ShowFilterViewAction open = new ShowFilterViewAction();
        // Gives the action the editor directly, with no action object, as the workbench would on
        // activation.
        open.setActiveEditor(null, editor);
        open.run(null);
        Workbench.processEvents();
        Control view = (Control) E4Utils.findPart(Workbench.window(), "org.fenbevo.ui.FilterView")
                .getWidget();
        // The licence message is shown, yet the viewer's tables below it are still built and can
        // be driven.
        assertTrue(Workbench.find(view, Label.class).stream().anyMatch(label -> label.isVisible()
                && label.getText().contains("No valid licence")));

        // Behind the licence page: the marker and the label section of the view's filter viewer.
        List<Table> tables = Workbench.find(view, Table.class);
        assertEquals(2, tables.size());
        // Two marker rows, one for each marker on the two topics.
        assertEquals(2, tables.get(0).getItemCount());
        check(tables.get(0), "Priority 1");
        assertEquals(PLAIN, shade(task));
        assertNotEquals(PLAIN, shade(other));
        service.removeAllFilters();
        assertEquals(PLAIN, shade(other));
        // removeAllFilters also unchecks the view's row, so the view follows the service.
        assertFalse(tables.get(0).getItem(0).getChecked());

        check(tables.get(1), "urgent");
        assertEquals(PLAIN, shade(task));
        assertNotEquals(PLAIN, shade(other));

        // The lists follow the markers and labels that the map's topics carry.
        other.addMarker("priority-2");
        other.setLabels(Set.of("later"));
        // A third marker row appears for priority-2, and a second label row for later, with no
        // further refresh call.
        assertEquals(3, tables.get(0).getItemCount());
        assertEquals(2, tables.get(1).getItemCount());
    }

    /**
     * Filled by the display's Show filter with the menu opened while the funnel is pressed.
     */
    private Menu shownMenu;

    @Test
    public void miniFilterItemShowsASingleMarkerThenShowsAll() {
        ToolBar editorBar = editor.getToolBarManager().getControl();
        // The editor toolbar's last item hosts a nested ToolBar whose first item is the funnel.
        ToolBar itemBar = (ToolBar) editorBar.getItem(editorBar.getItemCount() - 1).getControl();
        ToolItem funnel = itemBar.getItem(0);
        assertTrue(funnel.isEnabled());

        Listener listener = event -> shownMenu = (Menu) event.widget;
        // A display filter sees every Show event, so the funnel's menu is caught without knowing
        // where it is built; it is removed in finally so later tests are not affected.
        Display.getCurrent().addFilter(SWT.Show, listener);
        try {
            funnel.notifyListeners(SWT.Selection, new Event());
            Workbench.processEvents();
        } finally {
            Display.getCurrent().removeFilter(SWT.Show, listener);
        }
        assertNotNull(shownMenu);
        select(shownMenu, "Priority 1");
        shownMenu.setVisible(false);
        // Picking one marker from the funnel menu sets a single filter, so Task stays plain and
        // Other is dimmed.
        assertTrue(service.isSingleFilter());
        assertEquals(PLAIN, shade(task));
        assertNotEquals(PLAIN, shade(other));

        // The right-click menu's Show All clears the filter; a click on the funnel does the same.
        Menu dropdown = itemBar.getMenu();
        // Fires Show as opening the right-click menu would, before its items are searched.
        dropdown.notifyListeners(SWT.Show, new Event());
        select(dropdown, "Show All");
        assertFalse(service.hasFilter());
        assertEquals(PLAIN, shade(other));
        service.getMarkerFilter().addPropertyFilter("task-half");
        // With a filter set, pressing the funnel itself clears it instead of opening the menu.
        funnel.notifyListeners(SWT.Selection, new Event());
        assertFalse(service.hasFilter());
    }

    private static void select(Menu menu, String text) {
        for (MenuItem item : menu.getItems()) {
            if (text.equals(item.getText())) {
                item.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // Items are matched on their exact text; none matching fails the test.
        throw new AssertionError("no menu item " + text);
    }

    @Test
    public void showAllAndAdvancedFilterAreRefusedUnlicensedAndBehindTheGateShowAllClears()
            throws Exception {
        service.getMarkerFilter().addPropertyFilter("priority-1");
        // Counted so the test can prove that no dialog opened while the commands and the delegate
        // ran without a licence.
        int shells = Display.getCurrent().getShells().length;
        IHandlerService handlers = Workbench.window().getService(IHandlerService.class);
        handlers.executeCommand("org.fenbevo.ui.command.showAll", null);
        handlers.executeCommand("org.fenbevo.ui.command.openAdvancedFilterDialog", null);
        ShowAllActionDelegate showAll = new ShowAllActionDelegate();
        showAll.setActiveEditor(null, editor);
        showAll.run(null);
        // The filter set at the start survives both commands and the delegate's run.
        assertTrue(service.hasFilter());
        assertEquals(shells, Display.getCurrent().getShells().length);
        // Runs the delegate's doRun method behind the gate, which clears the filter;
        // ShowAllHandler.showAll does the same for the given editor.
        behindGate(showAll, "doRun");
        assertFalse(service.hasFilter());
        service.getMarkerFilter().addPropertyFilter("priority-1");
        behindGate(new ShowAllHandler(), "showAll", editor);
        assertFalse(service.hasFilter());
    }

    @Test
    public void advancedFilterDialogAppliesItsChoicesToTheActiveMap() throws Exception {
        // What the handler runs behind its licence check; run again, it opens no second dialog.
        OpenAvcancedFilterDialogHandler handler = new OpenAvcancedFilterDialogHandler();
        runBehindGate(OpenAvcancedFilterDialogHandler.class, 1, handler);
        int shells = Display.getCurrent().getShells().length;
        // Running the handler again leaves the shell count unchanged, so the dialog already open
        // is reused.
        runBehindGate(OpenAvcancedFilterDialogHandler.class, 1, handler);
        assertEquals(shells, Display.getCurrent().getShells().length);
        // The dialog is found through its shell's data, since the handler does not return it.
        Shell shell = Widgets.findInShells(Shell.class,
                s -> s.getData() instanceof AdvancedFilterDialog);
        try {
            List<Table> tables = Workbench.find(shell, Table.class);
            // The second table is the label section; checking urgent dims Other.
            check(tables.get(1), "urgent");
            Workbench.processEvents();
            assertEquals(PLAIN, shade(task));
            assertNotEquals(PLAIN, shade(other));
            // The in-dialog Show All link clears it.
            Workbench.find(shell, Hyperlink.class).get(0).notifyListeners(SWT.KeyDown, keyEnter());
            assertFalse(service.hasFilter());
        } finally {
            ((AdvancedFilterDialog) shell.getData()).close();
        }
    }

    /**
     * The Enter key event that activates a Hyperlink, sent here without running events afterwards.
     */
    private static Event keyEnter() {
        Event event = new Event();
        event.character = '\r';
        return event;
    }

}
