/*
 * Runs a presentation window that shows mind-map pages and a side bar that slides in from the
 * left. The light, quit and side-bar actions live in one registry, which is also stored in the
 * properties that createPage hands to every page. open() activates a key context that close()
 * deactivates, and it clears the light and side-bar flags so each session starts with both off.
 * The side bar is built lazily and moved by timer jobs that share sideBarOffset, stepping 20
 * pixels per tick between -240 (hidden) and 0 (shown). Selection changes on the current page's
 * viewer are forwarded to the side bar, and PageUp and PageDown step between pages.
 */
package org.fenbevo.ui.internal.presentation;

import java.util.ArrayList;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.ui.actions.ActionRegistry;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.util.Cancelable;
import org.fenbevo.ui.util.ICancelable;
import org.fenbevo.ui.viewers.SWTUtils;

public class PresentationWindow extends AbstractPresentationWindows implements
        ISelectionChangedListener {

    /**
     * Delay in milliseconds before the first tick of a side-bar animation; after that the jobs
     * reschedule themselves every 5 ms.
     */
    private static final int FADE_INTERVALS = 15;

    private static final int SIDE_BAR_OFFSET_STEP = 20;

    private static final int SIDE_BAR_WIDTH = 240;

    private SideBar sideBar;

    /**
     * One animation tick that slides the side bar right and reschedules itself until the offset
     * reaches 0. From a new side bar the offset goes -220, -200 ... -20 over 11 visible frames;
     * the twelfth tick snaps it to 0 and leaves placement to ContentsLayout.
     */
    private class ShowSideBarJob extends Cancelable {
        public ShowSideBarJob() {
        }

        protected void doJob() {
            if (getShell() == null || getShell().isDisposed())
                return;

            Composite contents = (Composite) getContents();

            // If no side bar exists or its control is disposed, a hidden one is built and starts
            // fully off-screen. Otherwise a positive offset (the field starts at 1) means the
            // position is unknown, so it is read back from the control's x relative to its
            // parent's client area.
            if (sideBar == null || sideBar.getControl() == null
                    || sideBar.getControl().isDisposed()) {
                createSideBar(contents);
                sideBar.getControl().setVisible(false);
                contents.layout();
                sideBarOffset = -SIDE_BAR_WIDTH;
            } else if (sideBarOffset > 0) {
                Composite parent = sideBar.getControl().getParent();
                Rectangle clientArea = parent.getClientArea();
                sideBarOffset = sideBar.getControl().getLocation().x
                        - clientArea.x;
            }

            sideBarOffset += SIDE_BAR_OFFSET_STEP;

            // Once the bar is fully in, the layout places it at the left edge, and returning
            // without rescheduling ends the animation.
            if (sideBarOffset >= 0) {
                sideBarOffset = 0;
                contents.layout();
                return;
            }

            // Position and size come from the side bar's own client area, shifted left by the
            // current offset.
            Rectangle clientArea = ((Composite) sideBar.getControl())
                    .getClientArea();

            sideBar.getControl().setBounds(clientArea.x + sideBarOffset,
                    clientArea.y, clientArea.width, clientArea.height);
            ((Composite) sideBar.getControl()).layout();
            sideBar.getControl().setVisible(true);

            // Reschedules this same job 5 ms later, so the next tick continues from the updated
            // sideBarOffset.
            Display.getCurrent().timerExec(5, this);
        }
    }

    /**
     * Mirror of ShowSideBarJob that moves the bar 20 pixels left per tick: from 0 it passes -20
     * ... -220, and the tick that reaches -240 hides the control. It does nothing if no side bar
     * control exists.
     */
    private class HideSideBarJob extends Cancelable {
        public HideSideBarJob() {
        }

        protected void doJob() {
            if (getShell() == null || getShell().isDisposed())
                return;

            if (sideBar == null || sideBar.getControl() == null
                    || sideBar.getControl().isDisposed())
                return;

            Composite contents = (Composite) getContents();

            // Same recovery of an unknown position as in ShowSideBarJob.
            if (sideBarOffset > 0) {
                Composite parent = sideBar.getControl().getParent();
                Rectangle clientArea = parent.getClientArea();
                sideBarOffset = sideBar.getControl().getLocation().x
                        - clientArea.x;
            }

            sideBarOffset -= SIDE_BAR_OFFSET_STEP;

            // The control is hidden before the layout runs, because ContentsLayout would otherwise
            // put the bar back at the left edge at full width.
            if (sideBarOffset <= -SIDE_BAR_WIDTH) {
                sideBar.getControl().setVisible(false);
                sideBarOffset = -SIDE_BAR_WIDTH;
                contents.layout();
                return;
            }

            Rectangle clientArea = ((Composite) sideBar.getControl())
                    .getClientArea();

            sideBar.getControl().setBounds(clientArea.x + sideBarOffset,
                    clientArea.y, clientArea.width, clientArea.height);
            ((Composite) sideBar.getControl()).layout();
            sideBar.getControl().setVisible(true);

            Display.getCurrent().timerExec(5, this);
        }
    }

    /**
     * Gives the page container the whole client area and, when a side bar exists, lays the bar
     * over the left side at SIDE_BAR_WIDTH. Because createSideBar raises the bar to the top, it
     * covers the page instead of pushing it aside.
     */
    public class ContentsLayout extends Layout {
        protected Point computeSize(Composite composite, int wHint, int hHint,
                boolean flushCache) {
            // Preferred size is the larger of the page container's and the side bar's sizes in
            // each dimension, and an explicit hint overrides either one: a page preferring
            // 1024x768 and a side bar at 240x900 give 1024x900 when no hints are set.
            int maxWidth = 0, maxHeight = 0;
            Point size = getPageContainer().computeSize(wHint, hHint,
                    flushCache);
            maxWidth = Math.max(size.x, maxWidth);
            maxHeight = Math.max(size.y, maxHeight);
            if (sideBar != null && sideBar.getControl() != null
                    && !sideBar.getControl().isDisposed()) {
                size = sideBar.getControl().computeSize(SIDE_BAR_WIDTH,
                        hHint, flushCache);
                maxWidth = Math.max(size.x, maxWidth);
                maxHeight = Math.max(size.y, maxHeight);
            }

            int width = maxWidth;
            int height = maxHeight;
            if (wHint != SWT.DEFAULT) {
                width = wHint;
            }
            if (hHint != SWT.DEFAULT) {
                height = hHint;
            }

            return new Point(width, height);
        }

        protected void layout(Composite composite, boolean flushCache) {
            Rectangle area = composite.getClientArea();
            getPageContainer().setBounds(area);

            if (sideBar != null && sideBar.getControl() != null
                    && !sideBar.getControl().isDisposed()) {

                // This is always the fully shown position; the animation jobs set in-between
                // bounds directly and leave layout() for the end state.
                sideBar.getControl().setBounds(area.x, area.y,
                        SIDE_BAR_WIDTH, area.height);
            }
        }

    }

    private class QuitAction extends Action {
        public QuitAction() {
            super(PresentationMessages.Quit_text);
            setToolTipText(PresentationMessages.Quit_toolTip);
            setId("org.fenbevo.ui.presentation.action.quit"); //$NON-NLS-1$
        }

        public void run() {
            close();
        }
    }

    /**
     * Check-box action that switches light mode on all presentation pages. Its new state is the
     * negation of the stored flag, so after open() clears the flag to null, the first run turns
     * the light on.
     */
    private class LightAction extends Action {
        public LightAction() {
            super(null, AS_CHECK_BOX);
            setToolTipText(PresentationMessages.Light_toolTip);
            setId("org.fenbevo.ui.presentation.action.light"); //$NON-NLS-1$
            setChecked(false);
        }

        public void run() {
            if (pages == null)
                return;
            Properties properties = getProperties();
            setChecked(!Boolean.TRUE.equals(properties
                    .get("org.fenbevo.ui.presentation.lightOnOff"))); //$NON-NLS-1$
            // Pages that are not PresentationPage instances are skipped. For each PresentationPage
            // the light is switched, the flag is copied into that viewer's own properties, and its
            // NavigationHistoryService turns day mode on with the viewer's mind map or turns it
            // off.
            for (IPresentationPage p : pages) {
                if (!(p instanceof PresentationPage))
                    continue;
                PresentationPage page = (PresentationPage) p;
                page.turnLight(isChecked());
                NavigationHistoryService historyService = (NavigationHistoryService) page
                        .getViewer().getService(
                                NavigationHistoryService.class);
                page.getViewer().getProperties()
                        .set("org.fenbevo.ui.presentation.lightOnOff", //$NON-NLS-1$
                                isChecked());
                if (isChecked()) {
                    historyService.turnOnDayMode(((PresentationViewer) page
                            .getViewer()).getMindMap());
                } else {
                    historyService.turnOffDayMode();
                }
            }
            // The flag is stored last so the next run reads the state just applied.
            properties.set("org.fenbevo.ui.presentation.lightOnOff", //$NON-NLS-1$
                    isChecked());
        }
    }

    /**
     * Check-box action that starts a show or hide animation; as with LightAction, its new state is
     * the negation of the stored showingSideBar flag.
     */
    private class ToggleSideBarAction extends Action {
        public ToggleSideBarAction() {
            super(null, AS_CHECK_BOX);
            setToolTipText(PresentationMessages.ShowSidebar_toolTip);
            setId("org.fenbevo.ui.presentation.action.sideBar"); //$NON-NLS-1$
            setChecked(false);
        }

        public void run() {
            if (getContents() == null || getContents().isDisposed())
                return;
            Properties properties = getProperties();
            setChecked(!Boolean.TRUE.equals(properties
                    .get("org.fenbevo.ui.presentation.showingSideBar"))); //$NON-NLS-1$

            // Any animation still in progress is cancelled first, so a show job and a hide job are
            // not both driving sideBarOffset.
            if (sideBarJob != null) {
                sideBarJob.cancel();
                sideBarJob = null;
            }

            sideBarJob = isChecked() ? new ShowSideBarJob()
                    : new HideSideBarJob();
            Display.getCurrent().timerExec(FADE_INTERVALS, sideBarJob);
            properties.set("org.fenbevo.ui.presentation.showingSideBar", //$NON-NLS-1$
                    isChecked());
            VerifyUI20141031.getUsageDataCollector().trackEvent("Presentation",
                    "ShowOrHideSideBar");
        }
    }

    private IActionRegistry actionRegistry = new ActionRegistry();

    /**
     * Horizontal offset of the side bar: 0 is fully shown and -SIDE_BAR_WIDTH is fully hidden. A
     * positive value marks the position as unknown, so the next job reads it from the control.
     */
    private int sideBarOffset = 1;

    /**
     * The animation job started most recently; every toggle replaces it.
     */
    private ICancelable sideBarJob = null;

    private List<Runnable> closeListeners = new ArrayList<Runnable>();

    private IContextActivation presentationContextActivation;

    /**
     * The viewer that the control panel is installed on.
     */
    private GraphicalViewer menuServiceViewer;

    public PresentationWindow(Shell parentShell) {
        super(parentShell);
        initProperties();
    }

    /**
     * Stores rendering options in getProperties(), which createPage passes to every
     * PresentationPage. The action registry is stored under "actions" as well as being returned by
     * getActionRegistry().
     */
    private void initProperties() {
        Properties prop = getProperties();
        prop.set("scrollSmooth", Boolean.TRUE); //$NON-NLS-1$
        prop.set("ignoreScrollEvent", Boolean.TRUE); //$NON-NLS-1$
        prop.set("centered", Boolean.TRUE); //$NON-NLS-1$
        prop.set("cornered", Boolean.TRUE); //$NON-NLS-1$
        prop.set("gradient", Boolean.TRUE); //$NON-NLS-1$
        prop.set("margin", Integer.valueOf(500)); //$NON-NLS-1$
        prop.set("actions", actionRegistry); //$NON-NLS-1$

        actionRegistry.addAction(new LightAction());
        actionRegistry.addAction(new QuitAction());
        actionRegistry.addAction(new ToggleSideBarAction());
    }

    /**
     * installServices needs the current page's viewer, so it runs after super.createContents; if
     * there is no page or no viewer, nothing is installed.
     */
    protected Control createContents(Composite parent) {
        Control c = super.createContents(parent);
        installServices();
        return c;
    }

    private void installServices() {
        IPresentationPage page = getCurrentPage();
        GraphicalViewer viewer = page == null ? null : (GraphicalViewer) page.getViewer();
        if (viewer == null) {
            return;
        }
        // The viewer is remembered so that unInstallServices removes the service from this viewer
        // even if the current page has changed since.
        menuServiceViewer = viewer;
        PresentationMenuService brainstormMenuService = new PresentationMenuService(
                viewer);
        viewer.installService(PresentationMenuService.class,
                brainstormMenuService);
        brainstormMenuService.setActive(true);
    }

    private void unInstallServices() {
        GraphicalViewer viewer = menuServiceViewer;
        if (viewer == null) {
            return;
        }
        viewer.uninstallService(PresentationMenuService.class);
    }

    public IActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    public void addCloseListener(Runnable listener) {
        this.closeListeners.add(listener);
    }

    public void removeCloseListener(Runnable listener) {
        this.closeListeners.remove(listener);
    }

    /**
     * Iterates over a copy so a listener can remove itself while running, as the wrapper in
     * ShowPresentationActionDelegate does; SafeRunner keeps an exception in one listener from
     * skipping the others.
     */
    protected void handleCloseEvent() {
        Object[] listeners = closeListeners.toArray();
        for (Object l : listeners) {
            final Runnable listener = (Runnable) l;
            SafeRunner.run(new SafeRunnable() {
                public void run() throws Exception {
                    listener.run();
                }
            });
        }
    }

    /**
     * The presentation key context is active while the window is open and is deactivated in
     * close().
     */
    public int open() {
        IContextService service = (IContextService) PlatformUI.getWorkbench()
                .getService(IContextService.class);
        presentationContextActivation = service
                .activateContext("org.fenbevo.ui.context.presentation.edit"); //$NON-NLS-1$
        // Clearing both flags means LightAction and ToggleSideBarAction treat each new session as
        // off, and the first run of each turns its feature on.
        Properties properties = getProperties();
        properties.set("org.fenbevo.ui.presentation.showingSideBar", null); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.presentation.lightOnOff", null); //$NON-NLS-1$
        return super.open();
    }

    protected IPresentationPage createPage(IMindMap mindmap) {
        return new PresentationPage(this, mindmap, getProperties());
    }

    @Override
    protected void pageChanged(IPresentationPage oldPage,
            IPresentationPage newPage) {
        // Moves this window's selection listener from the old page's viewer to the new one, so
        // only the current page feeds the side bar; the superclass is called only when there is a
        // new page.
        if (oldPage != null) {
            oldPage.getViewer().removeSelectionChangedListener(this);
        }
        if (newPage != null) {
            newPage.getViewer().addSelectionChangedListener(this);
            super.pageChanged(oldPage, newPage);
        }
    }

    public ISelection getSelection() {
        IPresentationPage page = getCurrentPage();
        if (page != null)
            return page.getViewer().getSelection();
        // Falls back to an empty selection when there is no current page.
        return StructuredSelection.EMPTY;
    }

    public SideBar getSideBar() {
        return sideBar;
    }

    /**
     * moveAbove(null) raises the side bar above its siblings so it lies over the page container.
     * The current selection is pushed right away because later updates come only through
     * selectionChanged.
     */
    private void createSideBar(Composite parent) {
        sideBar = new SideBar(this);
        sideBar.createControl(parent);
        sideBar.getControl().moveAbove(null);
        sideBar.setSelection(getCurrentPage(), getSelection());
    }

    public boolean canHandleShellCloseEvent() {
        // A close request is refused while the current viewer's active tool differs from its
        // default tool. It is also refused while the side bar is shown; in that case the toggle
        // action runs to hide it. The superclass decides only when neither case applies, so a
        // first close request with the bar shown just slides the bar away.
        if (getCurrentPage() != null
                && getCurrentPage().getViewer().getEditDomain().getActiveTool() != getCurrentPage()
                .getViewer().getEditDomain().getDefaultTool())
            return false;
        if (sideBar != null && sideBar.getControl() != null
                && !sideBar.getControl().isDisposed()
                && sideBar.getControl().isVisible()
                && Boolean.TRUE.equals(getProperties().get(
                        "org.fenbevo.ui.presentation.showingSideBar"))) { //$NON-NLS-1$

            IAction action = actionRegistry.getAction(
                    "org.fenbevo.ui.presentation.action.sideBar"); //$NON-NLS-1$
            if (action != null) {
                action.run();
                return false;
            }
        }
        return super.canHandleShellCloseEvent();
    }

    public boolean close() {

        // The context is deactivated and the menu service removed before the superclass closes the
        // window.
        deactivateContext();

        unInstallServices();

        return super.close();
    }

    protected void deactivateContext() {
        // The field is set back to null afterwards, so repeated calls do nothing.
        if (presentationContextActivation != null) {
            IContextService service = (IContextService) PlatformUI
                    .getWorkbench().getService(IContextService.class);
            service.deactivateContext(presentationContextActivation);
            presentationContextActivation = null;
        }
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (sideBar != null) {
            sideBar.setSelection(getCurrentPage(), event.getSelection());
        }
    }

    public void handleEvent(Event event) {
        // PageDown or a next-page traversal moves forward; PageUp or a previous-page traversal
        // moves back. Both stop at the ends without wrapping: with 5 pages the index stays between
        // 0 and 4.
        if ((event.type == SWT.KeyDown && SWTUtils.matchKey(event.stateMask,
                event.keyCode, 0, SWT.PAGE_DOWN))
                || (event.type == SWT.Traverse && event.detail == SWT.TRAVERSE_PAGE_NEXT)) {
            nextPage();
        } else if ((event.type == SWT.KeyDown && SWTUtils.matchKey(
                event.stateMask, event.keyCode, 0, SWT.PAGE_UP))
                || (event.type == SWT.Traverse && event.detail == SWT.TRAVERSE_PAGE_PREVIOUS)) {
            prevPage();
        }
    }

    private void prevPage() {
        int currentPageIndex = getCurrentPageIndex();
        if (currentPageIndex > 0)
            setCurrentPage(currentPageIndex - 1);
    }

    private void nextPage() {
        int currentPageIndex = getCurrentPageIndex();
        if (currentPageIndex < getPageCount() - 1)
            setCurrentPage(currentPageIndex + 1);
    }

    protected Layout getContentLayout() {
        return new ContentsLayout();
    }

}
