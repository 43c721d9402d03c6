package org.fenbevo.tests.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.brainstorm.ControlPanel;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.presentation.PresentationMenuService;
import org.fenbevo.ui.internal.presentation.PresentationViewer;
import org.fenbevo.ui.internal.presentation.PresentationWindow;
import org.fenbevo.ui.internal.presentation.ShowPresentationActionDelegate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PresentationTest {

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
        if (window != null && window.getShell() != null) {
            window.close();
            window.close();
        }
        Workbench.closeOpenedEditors();
    }

    private static boolean isPresenting() {
        for (Shell shell : Workbench.window().getShell().getDisplay().getShells()) {
            if (!shell.isDisposed() && shell.getData() instanceof PresentationWindow)
                return true;
        }
        return false;
    }

    /** Opens the presentation window on the editor as the licence gate's runnable would. */
    private void present() {
        window = new PresentationWindow(editor.getSite().getShell());
        window.setSourceEditor(editor);
        window.setBlockOnOpen(false);
        window.open();
        Workbench.processEvents();
    }

    private IGraphicalViewer viewer() {
        return window.getCurrentPage().getViewer();
    }

    private void runAction(String id) {
        window.getActionRegistry().getAction(ACTIONS + id).run();
        Workbench.processEvents();
    }

    @Test
    public void presentationModeIsRefusedWithoutLicence() throws Exception {
        PlatformUI.getWorkbench().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.command.presentationMode", null); //$NON-NLS-1$
        ShowPresentationActionDelegate delegate = new ShowPresentationActionDelegate();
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
        editor.setActivePage(1);
        present();
        assertTrue(isPresenting());
        assertEquals(2, window.getPageCount());
        assertEquals(1, window.getCurrentPageIndex());
        assertTrue(PlatformUI.getWorkbench().getService(IContextService.class)
                .getActiveContextIds().contains("org.fenbevo.ui.context.presentation.edit")); //$NON-NLS-1$
        Event key = new Event();
        key.type = SWT.KeyDown;
        key.keyCode = SWT.PAGE_UP;
        window.handleEvent(key);
        assertEquals(0, window.getCurrentPageIndex());
        window.handleEvent(key);
        assertEquals(0, window.getCurrentPageIndex());
        key.keyCode = SWT.PAGE_DOWN;
        window.handleEvent(key);
        assertEquals(1, window.getCurrentPageIndex());
        assertTrue(window.getCurrentPage().getControl().isVisible());
        assertFalse(window.getPage(0).getControl().isVisible());
        assertNull(window.getPage(2));
    }

    @Test
    public void controlPanelRunsTheNavigationAndLightActionsAndFollowsTheZoom() {
        present();
        PresentationViewer viewer = (PresentationViewer) viewer();
        PresentationMenuService menu = (PresentationMenuService) viewer
                .getService(PresentationMenuService.class);
        assertNotNull(menu);
        ControlPanel panel = (ControlPanel) viewer.getLayer(PresentationViewer.LAYER_MENU)
                .getChildren().get(0);

        runAction("navChild"); //$NON-NLS-1$
        assertSame(first, ((IStructuredSelection) viewer.getSelection()).getFirstElement());
        runAction("navSibling"); //$NON-NLS-1$
        assertEquals("Second", ((ITopic) ((IStructuredSelection) viewer.getSelection()) //$NON-NLS-1$
                .getFirstElement()).getTitleText());

        // The light button (id 2) of the panel turns the light on, and again off.
        org.eclipse.draw2d.geometry.Point light = panel.getButton(2).getBounds().getCenter();
        assertTrue(menu.handleMouseDown(new MouseEvent(null, light, true)));
        assertEquals(Boolean.TRUE, viewer.getProperties()
                .get("org.fenbevo.ui.presentation.lightOnOff")); //$NON-NLS-1$
        assertEquals(viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_WHITE),
                viewer.getControl().getBackground());
        menu.handleMouseDown(new MouseEvent(null, light, true));
        assertEquals(Boolean.FALSE, viewer.getProperties()
                .get("org.fenbevo.ui.presentation.lightOnOff")); //$NON-NLS-1$

        viewer.getZoomManager().setScale(viewer.getZoomManager().getMax());
        assertEquals(1f, panel.getSliderValue(3), 0.01f);
    }

    @Test
    public void sideBarShowsTheOutlineAndEscapeHidesItBeforeClosing() throws Exception {
        present();
        runAction("sideBar"); //$NON-NLS-1$
        Widgets.waitUntil(() -> window.getSideBar() != null
                && window.getSideBar().getControl().isVisible()
                && window.getSideBar().getControl().getLocation().x >= 0);
        assertTrue(window.getSideBar().getControl().isVisible());
        Tree outline = Workbench.find(window.getSideBar().getControl(), Tree.class).get(0);
        assertEquals(2, outline.getItemCount());
        assertEquals("First", outline.getItem(0).getItem(0).getItem(0).getText()); //$NON-NLS-1$

        assertFalse(window.canHandleShellCloseEvent());
        assertEquals(Boolean.FALSE, window.getProperties()
                .get("org.fenbevo.ui.presentation.showingSideBar")); //$NON-NLS-1$
        assertTrue(window.canHandleShellCloseEvent());

        runAction("quit"); //$NON-NLS-1$
        Widgets.waitUntil(() -> window.getShell() == null);
        assertNull(window.getShell());
        assertFalse(PlatformUI.getWorkbench().getService(IContextService.class)
                .getActiveContextIds().contains("org.fenbevo.ui.context.presentation.edit")); //$NON-NLS-1$
    }

}
