/*
 * Tests the full-screen presentation window over a map editor: the unlicensed command path, page
 * turning with keys, the control panel drawn on the viewer's menu layer, and the side bar. Setup
 * builds a workbook whose root holds First and Second and which has a second, empty sheet, opens
 * it through StoryTest.open and flushes events. Most tests open the window directly with present()
 * rather than through the command. They then run the window's registered actions by id, or feed
 * events to handleEvent and to the panel's menu service, flushing the event queue after each step.
 * The window is kept in a field so that teardown can close it if it is still open.
 */
package org.fenbevo.tests.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Label;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.presentation.ControlPanel;
import org.fenbevo.ui.internal.presentation.PresentationMenuService;
import org.fenbevo.ui.internal.presentation.PresentationMessages;
import org.fenbevo.ui.internal.presentation.PresentationViewer;
import org.fenbevo.ui.internal.presentation.PresentationWindow;
import org.fenbevo.ui.internal.presentation.ShowPresentationActionDelegate;
import org.fenbevo.ui.viewers.ImageButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PresentationTest {

    /**
     * Prefix of the ids in the window's action registry; runAction appends a short name such as
     * "navChild".
     */
    private static final String ACTIONS = "org.fenbevo.ui.presentation.action."; //$NON-NLS-1$

    private MindMapEditor editor;

    private ITopic central;

    private ITopic first;

    private PresentationWindow window;

    @BeforeEach
    public void openEditor() throws Exception {
        IWorkbook workbook = WorkbookFiles.newWorkbook();
        central = workbook.getSheets().get(0).getRootTopic();
        first = Workbench.addChild(central, "First"); //$NON-NLS-1$
        Workbench.addChild(central, "Second"); //$NON-NLS-1$
        workbook.addSheet(workbook.createSheet());
        editor = StoryTest.open(workbook);
        Workbench.processEvents();
    }

    @AfterEach
    public void closeWindow() {
        // The window is closed only while its shell still exists, because the control-panel test
        // quits the window itself.
        if (window != null && window.getShell() != null) {
            window.close();
            window.close();
        }
        Workbench.closeOpenedEditors();
    }

    /**
     * Scans every shell on the display for a live one whose data is a PresentationWindow; a JFace
     * window stores itself as its shell's data.
     */
    private static boolean isPresenting() {
        for (Shell shell : Workbench.window().getShell().getDisplay().getShells()) {
            if (!shell.isDisposed() && shell.getData() instanceof PresentationWindow)
                return true;
        }
        return false;
    }

    /** Opens the presentation window on the editor as the licence gate's runnable would. */
    private void present() {
        // The source editor is set before open, and events are flushed afterwards so tests see the
        // state the window reaches once it has opened.
        window = new PresentationWindow(editor.getSite().getShell());
        window.setSourceEditor(editor);
        window.setBlockOnOpen(false);
        window.open();
        Workbench.processEvents();
    }

    private IGraphicalViewer viewer() {
        // The graphical viewer of the page the window currently shows.
        return window.getCurrentPage().getViewer();
    }

    private void runAction(String id) {
        // Runs the action directly rather than through a key binding, then flushes events so its
        // effects are visible.
        window.getActionRegistry().getAction(ACTIONS + id).run();
        Workbench.processEvents();
    }

    @Test
    public void presentationModeIsRefusedWithoutLicence() throws Exception {
        // Running the command without a licence must not present anything; the delegate is then
        // checked on its own as well.
        PlatformUI.getWorkbench().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.command.presentationMode", null); //$NON-NLS-1$
        ShowPresentationActionDelegate delegate = new ShowPresentationActionDelegate();
        // A bare Action for the delegate to enable; it ends up enabled, yet running it still
        // presents nothing.
        IAction action = new Action() {
        };
        delegate.setActiveEditor(action, editor);
        assertTrue(action.isEnabled());
        delegate.run(action);
        Workbench.processEvents();
        assertFalse(isPresenting());
    }

    @Test
    public void presentsEachSheetFromTheActivePageAndTurnsPagesWithTheKeys() {
        // Activating sheet index 1 first shows that the window opens on the editor's active page
        // rather than on the first sheet.
        editor.setActivePage(1);
        present();
        assertTrue(isPresenting());
        assertEquals(2, window.getPageCount());
        assertEquals(1, window.getCurrentPageIndex());
        // While presenting, the presentation edit context is active.
        assertTrue(PlatformUI.getWorkbench().getService(IContextService.class)
                .getActiveContextIds().contains("org.fenbevo.ui.context.presentation.edit")); //$NON-NLS-1$
        // PAGE_UP moves from page 1 to page 0; a second PAGE_UP stays at 0, so the index does not
        // wrap past the first page.
        Event key = new Event();
        key.type = SWT.KeyDown;
        key.keyCode = SWT.PAGE_UP;
        window.handleEvent(key);
        assertEquals(0, window.getCurrentPageIndex());
        window.handleEvent(key);
        assertEquals(0, window.getCurrentPageIndex());
        // PAGE_DOWN goes back to page 1; only the current page's control is visible, and asking
        // for an index past the last page returns null.
        key.keyCode = SWT.PAGE_DOWN;
        window.handleEvent(key);
        assertEquals(1, window.getCurrentPageIndex());
        assertTrue(window.getCurrentPage().getControl().isVisible());
        assertFalse(window.getPage(0).getControl().isVisible());
        assertNull(window.getPage(2));
    }

    /** A press of the left button in the middle of the panel's button. */
    private static MouseEvent press(ControlPanel panel, int id) {
        return new MouseEvent(null, panel.getButton(id).getBounds().getCenter(), true);
    }

    @Test
    public void controlPanelRunsTheNavigationAndLightActionsFollowsTheZoomAndQuits() {
        present();
        // The menu service is registered on the viewer as a service, and the panel is the first
        // child of the viewer's menu layer.
        PresentationViewer viewer = (PresentationViewer) viewer();
        PresentationMenuService menu = (PresentationMenuService) viewer
                .getService(PresentationMenuService.class);
        assertNotNull(menu);
        ControlPanel panel = (ControlPanel) viewer.getLayer(PresentationViewer.LAYER_MENU)
                .getChildren().get(0);
        // Indexed by button id; ids 3 and 4 have no tooltip and the loop skips them. Id 3 is the
        // zoom slider, which is read later.
        String[] tips = { PresentationMessages.GoNext_toolTip, PresentationMessages.GoInto_toolTip,
                PresentationMessages.Light_toolTip, null, null,
                PresentationMessages.ShowSidebar_toolTip, PresentationMessages.Quit_toolTip };
        for (int id : new int[] { 0, 1, 2, 5, 6 }) {
            assertEquals(tips[id], ((Label) menu.getToolTip(panel.getButton(id).getBounds()
                    .getCenter())).getText());
        }

        // navChild selects the root's first child, First; navSibling then moves on to Second.
        runAction("navChild"); //$NON-NLS-1$
        assertSame(first, ((IStructuredSelection) viewer.getSelection()).getFirstElement());
        runAction("navSibling"); //$NON-NLS-1$
        assertEquals("Second", ((ITopic) ((IStructuredSelection) viewer.getSelection()) //$NON-NLS-1$
                .getFirstElement()).getTitleText());

        // The light button (id 2) of the panel turns the light on, and again off.
        assertTrue(menu.handleMouseDown(press(panel, 2)));
        // The light state is kept as a Boolean in the viewer's properties; while it is on, the
        // canvas background is the system white.
        assertEquals(Boolean.TRUE, viewer.getProperties()
                .get("org.fenbevo.ui.presentation.lightOnOff")); //$NON-NLS-1$
        assertEquals(viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_WHITE),
                viewer.getControl().getBackground());
        menu.handleMouseDown(press(panel, 2));
        assertEquals(Boolean.FALSE, viewer.getProperties()
                .get("org.fenbevo.ui.presentation.lightOnOff")); //$NON-NLS-1$

        // Zooming to the maximum moves slider 3 to its end value of 1.0, within 0.01; the old
        // scale is restored before quitting.
        double scale = viewer.getZoomManager().getScale();
        viewer.getZoomManager().setScale(viewer.getZoomManager().getMax());
        assertEquals(1f, panel.getSliderValue(3), 0.01f);

        viewer.getZoomManager().setScale(scale);
        // Button 6 quits the presentation. The shell goes away after the press, so the test waits
        // for it, and quitting also deactivates the presentation edit context.
        assertTrue(menu.handleMouseDown(press(panel, 6)));
        Widgets.waitUntil(() -> window.getShell() == null);
        assertNull(window.getShell());
        assertFalse(PlatformUI.getWorkbench().getService(IContextService.class)
                .getActiveContextIds().contains("org.fenbevo.ui.context.presentation.edit")); //$NON-NLS-1$
    }

    @Test
    public void sideBarShowsTheOutlineFilterAndAudioNotesAndEscapeHidesItBeforeClosing()
            throws Exception {
        // First gets one marker and one label, so each filter section of the side bar has exactly
        // one row.
        first.addMarker("priority-1"); //$NON-NLS-1$
        first.setLabels(List.of("Todo")); //$NON-NLS-1$
        present();
        runAction("sideBar"); //$NON-NLS-1$
        // The side bar shows after the action has run, so the test waits until it exists, is
        // visible and its x location is no longer negative.
        Widgets.waitUntil(() -> window.getSideBar() != null
                && window.getSideBar().getControl().isVisible()
                && window.getSideBar().getControl().getLocation().x >= 0);
        Control sideBar = window.getSideBar().getControl();
        assertTrue(sideBar.isVisible());
        Tree outline = Workbench.find(sideBar, Tree.class).get(0);
        // The outline has two rows, and First is found three levels down under the first of them.
        assertEquals(2, outline.getItemCount());
        assertEquals("First", outline.getItem(0).getItem(0).getItem(0).getText()); //$NON-NLS-1$
        // the marker and label filter sections list the sheet's marker and label
        List<String> filters = new ArrayList<String>();
        // Collects the first row of every table in every section, in order; the marker appears
        // under its display name, "Priority 1".
        for (Section section : Workbench.find(sideBar, Section.class)) {
            for (Table table : Workbench.find(section, Table.class))
                filters.add(table.getItem(0).getText());
        }
        assertEquals(List.of("Priority 1", "Todo"), filters); //$NON-NLS-1$ //$NON-NLS-2$
        // the audio notes viewer's record button
        assertEquals(1, Widgets.find(sideBar, Control.class,
                c -> c.getClass().getEnclosingClass() == ImageButton.class).size());

        // While the side bar shows, the window refuses to handle a shell close and hides the side
        // bar instead, which sets showingSideBar to FALSE; the next close is then accepted.
        assertFalse(window.canHandleShellCloseEvent());
        assertEquals(Boolean.FALSE, window.getProperties()
                .get("org.fenbevo.ui.presentation.showingSideBar")); //$NON-NLS-1$
        assertTrue(window.canHandleShellCloseEvent());
    }

}
