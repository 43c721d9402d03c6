/*
 * Shows the mind-map pages of a source graphical editor as a borderless full-screen slide show. On
 * open the shell is set transparent and faded in by timer-driven jobs, and close() fades it out
 * before hardClose really closes it. Each editor page whose input yields an IMindMap becomes a
 * PresentationPage stacked in pageContainer under a StackLayout, and PageUp/PageDown, caught by
 * display-wide filters, step through them. A side bar slides in and out from the left edge by jobs
 * that step sideBarOffset, which ContentsLayout reads on every layout. The shared Properties
 * object carries flags and the action registry to pages and actions alike.
 */
package org.fenbevo.ui.internal.presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.ui.actions.ActionRegistry;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.util.Cancelable;
import org.fenbevo.ui.util.ICancelable;
import org.fenbevo.ui.viewers.SWTUtils;

public class PresentationWindow extends Window implements
        ISelectionChangedListener, Listener {

    /**
     * Delay in milliseconds between fade steps; both fade jobs pass it to timerExec.
     */
    private static final int FADE_INTERVALS = 15;

    /**
     * Delay in milliseconds before the first fade step after configureShell or close() schedules a
     * fade job.
     */
    private static final int FADE_DELAY = 50;

    /**
     * Pixels the side bar moves per slide step, and also the alpha change per fade step.
     */
    private static final int SIDE_BAR_OFFSET_STEP = 20;

    /**
     * Fades the shell in by raising alpha by 20 every 15 ms. From the alpha of 0 set in
     * configureShell it goes 20, 40, ... 240, then 260 exceeds 255, so the shell is set fully
     * opaque and the job stops after 13 steps.
     */
    private class OpenShellJob extends Cancelable {
        /**
         * -1 means not started, so the first run reads the shell's current alpha; the reset on
         * finish lets the same instance start over.
         */
        int alpha = -1;

        @Override
        protected void doJob() {
            // The shell may already be gone when the timer fires; the job then ends without
            // rescheduling.
            if (getShell() == null || getShell().isDisposed())
                return;

            if (alpha < 0) {
                alpha = getShell().getAlpha();
            }
            alpha += SIDE_BAR_OFFSET_STEP;
            if (alpha > 255) {
                alpha = -1;
                getShell().setAlpha(255);
                return;
            }
            getShell().setAlpha(alpha);
            getShell().getDisplay().timerExec(FADE_INTERVALS, this);
        }
    }

    /**
     * Fades the shell out by lowering alpha by 20 every 15 ms. From 255 it goes 235, ... 15, then
     * -5, which calls hardClose after 13 steps.
     */
    private final class CloseShellJob extends Cancelable {
        int alpha = -1;

        @Override
        protected void doJob() {
            if (getShell() == null || getShell().isDisposed())
                return;

            if (alpha < 0) {
                alpha = getShell().getAlpha();
            }
            alpha -= SIDE_BAR_OFFSET_STEP;
            if (alpha <= 0) {
                alpha = -1;
                hardClose();
                return;
            }
            getShell().setAlpha(alpha);
            getShell().getDisplay().timerExec(FADE_INTERVALS, this);
        }

    }

    /**
     * Lays the page container over the whole client area and the side bar as a 240-pixel column
     * at the left edge over it, shifted by the side bar offset. The preferred size is the larger
     * of the two in each direction, and explicit hints override it.
     */
    public class ContentsLayout extends Layout {
        protected Point computeSize(Composite composite, int wHint, int hHint,
                boolean flushCache) {
            int width = 0;
            int height = 0;

            // The page container's preferred size is the base; the side bar can only enlarge it.
            Point size = pageContainer.computeSize(wHint, hHint, flushCache);
            width = Math.max(size.x, width);
            height = Math.max(size.y, height);

            if (sideBar != null && sideBar.getControl() != null
                    && !sideBar.getControl().isDisposed()) {
                // Measured with the same fixed 240-pixel width that layout gives the side bar.
                size = sideBar.getControl().computeSize(240, hHint, flushCache);
                width = Math.max(size.x, width);
                height = Math.max(size.y, height);
            }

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
            pageContainer.setBounds(area);

            if (sideBar != null && sideBar.getControl() != null
                    && !sideBar.getControl().isDisposed()) {
                // sideBarOffset runs from -240, where the column lies wholly left of the client
                // area, to 0, where it is fully shown; at -100, for example, 140 pixels are
                // visible.
                sideBar.getControl().setBounds(area.x + sideBarOffset, area.y, 240,
                        area.height);
            }
        }
    }

    /**
     * Slides the side bar in, creating it on first use, by adding 20 to sideBarOffset every 5 ms
     * until it reaches 0; from -240 that takes 12 steps.
     */
    private class ShowSideBarJob extends Cancelable {

        public ShowSideBarJob() {
        }

        @Override
        protected void doJob() {

            if (getShell() == null || getShell().isDisposed())
                return;

            // The contents composite uses ContentsLayout, so the side bar created here is placed
            // by it on every parent.layout().
            Composite parent = (Composite) getContents();
            if (sideBar == null || sideBar.getControl() == null
                    || sideBar.getControl().isDisposed()) {
                createSideBar(parent);
                // A new side bar starts fully hidden at -240, so it slides in from the edge.
                sideBarOffset = -240;
            } else {
                // A positive offset is the field's initial value, meaning no job has set it yet;
                // the real offset is then taken from the control's position relative to its
                // parent's client area.
                if (sideBarOffset > 0) {
                    Rectangle rect = sideBar.getControl().getParent()
                            .getClientArea();
                    sideBarOffset = sideBar.getControl().getLocation().x
                            - rect.x;
                }
            }
            // Made visible on each step because the hide job hides the control once it reaches
            // -240.
            sideBar.getControl().setVisible(true);
            // This layout applies the offset from before the step, so each tick shows the previous
            // position.
            parent.layout();
            sideBarOffset += SIDE_BAR_OFFSET_STEP;
            // Clamped to 0 and laid out once more so the bar ends flush with the edge; otherwise
            // the job reschedules itself.
            if (sideBarOffset >= 0) {
                sideBarOffset = 0;
                parent.layout();
            } else {
                Display.getCurrent().timerExec(5, this);
            }
        }

    }

    /**
     * Slides the side bar out by subtracting 20 from sideBarOffset every 5 ms; from 0 it reaches
     * -240 after 12 steps. If no side bar control exists the job does nothing.
     */
    private class HideSideBarJob extends Cancelable {

        public HideSideBarJob() {
        }

        @Override
        protected void doJob() {

            if (getShell() == null || getShell().isDisposed())
                return;

            if (sideBar != null && sideBar.getControl() != null
                    && !sideBar.getControl().isDisposed()) {
                Composite parent = (Composite) getContents();
                if (sideBarOffset > 0) {
                    Rectangle rect = sideBar.getControl().getParent()
                            .getClientArea();
                    sideBarOffset = sideBar.getControl().getLocation().x
                            - rect.x;
                }
                sideBar.getControl().setVisible(true);
                parent.layout();
                sideBarOffset -= SIDE_BAR_OFFSET_STEP;
                if (sideBarOffset <= -240) {
                    // Hidden once fully out of view; the show job makes it visible again.
                    sideBar.getControl().setVisible(false);
                    sideBarOffset = -240;
                    parent.layout();
                } else {
                    Display.getCurrent().timerExec(5, this);
                }
            }
        }

    }

    /**
     * Returned by getPages before any page exists, so callers get an empty list rather than null.
     */
    private static final List<PresentationPage> NO_PAGES = Collections
            .emptyList();

    /**
     * The pending fade job; it is cancelled before another is scheduled, so starting a fade-out
     * cancels a fade-in and vice versa.
     */
    private ICancelable fadeJob = null;

    /**
     * Set by the close() call that starts the fade-out; any later close() goes straight to
     * hardClose. open() clears it.
     */
    private boolean closing = false;

    private IGraphicalEditor sourceEditor;

    private Properties properties;

    private List<PresentationPage> pages;

    /**
     * Holds one control per page; its StackLayout shows only topControl.
     */
    private Composite pageContainer;

    /**
     * Index into pages, -1 meaning no current page. setCurrentPage stores it as given, even out of
     * range.
     */
    private int currentPageIndex = -1;

    private StackLayout pageSwitcher;

    private IActionRegistry actionRegistry;

    private SideBar sideBar;

    /**
     * Horizontal offset of the side bar from the client area's left edge, from -240 to 0 once a
     * slide job has run. The initial positive value makes the slide jobs derive the offset from
     * the control's actual location.
     */
    private int sideBarOffset = 1;

    /**
     * The running slide job; ToggleSideBarAction cancels it before starting the opposite one.
     */
    private ICancelable sideBarJob = null;

    /**
     * Runnables run by handleCloseEvent when the shell is disposed.
     */
    private List<Runnable> closeListeners;

    /**
     * Because block on open is set, open() returns only after the window closes; the shell has no
     * trim.
     */
    public PresentationWindow(Shell parentShell) {
        super(parentShell);
        this.closeListeners = new ArrayList<Runnable>();
        this.properties = new Properties();
        this.actionRegistry = new ActionRegistry();
        setBlockOnOpen(true);
        setShellStyle(SWT.NO_TRIM);
        initProperties();
    }

    /**
     * Defaults that each PresentationPage receives through the shared Properties; the registry
     * holding the three window actions is published under "actions" as well.
     */
    private void initProperties() {
        properties.set("scrollSmooth", Boolean.TRUE);
        properties.set("ignoreScrollEvent", Boolean.TRUE);
        properties.set("centered", Boolean.TRUE);
        properties.set("cornered", Boolean.TRUE);
        properties.set("gradient", Boolean.TRUE);
        properties.set("margin", 500);
        properties.set("actions", actionRegistry);

        actionRegistry.addAction(new LightAction());
        actionRegistry.addAction(new QuitAction());
        actionRegistry.addAction(new ToggleSideBarAction());
    }

    public void setSourceEditor(IGraphicalEditor sourceEditor) {
        this.sourceEditor = sourceEditor;
    }

    public IGraphicalEditor getSourceEditor() {
        return sourceEditor;
    }

    public Properties getProperties() {
        return properties;
    }

    public IActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    public void addCloseListener(Runnable listener) {
        closeListeners.add(listener);
    }

    public void removeCloseListener(Runnable listener) {
        closeListeners.remove(listener);
    }

    @Override
    protected Rectangle getConstrainedShellBounds(Rectangle preferredSize) {
        // The bounds are used as given, without constraining them to the display.
        return preferredSize;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Location and size both come from the primary monitor's bounds, so the shell covers that
        // whole monitor.
        Rectangle bounds = getShell().getDisplay().getPrimaryMonitor()
                .getBounds();
        return new Point(bounds.x, bounds.y);
    }

    @Override
    protected Point getInitialSize() {
        Rectangle bounds = getShell().getDisplay().getPrimaryMonitor()
                .getBounds();
        return new Point(bounds.width, bounds.height);
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        Display display = newShell.getDisplay();
        // Kept so the dispose listener removes the filters from the same display they were added
        // to.
        final Display TDisplay = display;
        newShell.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
        // Display filters see PageUp/PageDown and page traversal before the focused control does,
        // so paging works wherever focus is; the dispose listener below removes them with the
        // shell.
        display.addFilter(SWT.Traverse, this);
        display.addFilter(SWT.KeyDown, this);
        newShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                TDisplay.removeFilter(SWT.Traverse, PresentationWindow.this);
                TDisplay.removeFilter(SWT.KeyDown, PresentationWindow.this);
            }
        });

        // The shell starts transparent and OpenShellJob raises alpha after FADE_DELAY; any earlier
        // fade job is cancelled first.
        newShell.setAlpha(0);
        newShell.setFullScreen(true);
        if (fadeJob != null) {
            fadeJob.cancel();
            fadeJob = null;
        }
        newShell.getDisplay().timerExec(FADE_DELAY, fadeJob = new OpenShellJob());
        // Whatever disposes the shell, full-screen mode is left and the close listeners run.
        newShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                newShell.setFullScreen(false);
                handleCloseEvent();
            }
        });
    }

    protected void handleCloseEvent() {
        // Listeners are copied first so one may remove itself while being notified; SafeRunner
        // keeps an exception in one listener from stopping the rest.
        Object[] listeners = closeListeners.toArray();
        for (Object listener : listeners) {
            final Runnable l = (Runnable) listener;
            SafeRunner.run(new SafeRunnable() {
                @Override
                public void run() throws Exception {
                    l.run();
                }
            });
        }
    }

    @Override
    public int open() {
        // A reopened window starts fresh: closing is cleared, and with both flags removed the next
        // run of each toggle action turns its feature on.
        closing = false;
        //Init the Turn light & sideBar hide operation
        properties.set("org.fenbevo.ui.presentation.showingSideBar", null);
        properties.set("org.fenbevo.ui.presentation.lightOnOff", null);
        return super.open();
    }

    @Override
    protected Control createContents(Composite parent) {
        // Window's default contents composite; ContentsLayout makes pageContainer and the side bar
        // overlap inside it.
        Composite contents = (Composite) super.createContents(parent);
        contents.setBackground(parent.getBackground());
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        contents.setLayout(new ContentsLayout());
        createPages(contents);
        return contents;
    }

    private void createPages(Composite parent) {
        this.pageContainer = new Composite(parent, SWT.NONE);
        pageContainer.setBackground(parent.getBackground());
        // The StackLayout shows only its topControl, which createPageControl and pageChanged
        // manage.
        pageSwitcher = new StackLayout();
        pageContainer.setLayout(pageSwitcher);
        createPages();
    }

    private void createPages() {
        // Without a source editor the window opens with no pages.
        if (sourceEditor == null)
            return;

        // Source pages whose input offers no mind map get no presentation page.
        for (IGraphicalEditorPage sourcePage : sourceEditor.getPages()) {
            createPage(sourcePage);
        }
        // Shows the editor's active page index and attaches the selection listener to that page's
        // viewer.
        setCurrentPage(sourceEditor.getActivePage());
    }

    private void createPage(IGraphicalEditorPage sourcePage) {
        IMindMap mindMap = findMindMap(sourcePage);
        if (mindMap == null)
            return;

        addPage(new PresentationPage(this, mindMap, properties));
    }

    private void addPage(PresentationPage page) {
        // The list is created lazily, so pages stays null when no source page yields a mind map.
        if (pages == null)
            pages = new ArrayList<PresentationPage>();
        pages.add(page);
        createPageControl(page);
    }

    public List<PresentationPage> getPages() {
        return pages == null ? NO_PAGES : pages;
    }

    /**
     * The index is not checked: out of range, getPage returns null and pageChanged only detaches
     * the old listener.
     */
    public void setCurrentPage(int index) {
        int oldPageIndex = this.currentPageIndex;
        this.currentPageIndex = index;
        pageChanged(getPage(oldPageIndex), getPage(index));
    }

    public int getPageCount() {
        return pages == null ? 0 : pages.size();
    }

    public PresentationPage getPage(int index) {
        // Null when there are no pages or the index is out of range, including -1.
        return pages == null || index < 0 || index >= pages.size() ? null
                : pages.get(index);
    }

    /**
     * Only the current page's viewer reports selection changes to this window, which passes them
     * to the side bar.
     */
    private void pageChanged(PresentationPage oldPage, PresentationPage newPage) {
        if (oldPage != null) {
            oldPage.getViewer().removeSelectionChangedListener(this);
        }
        if (newPage != null) {
            newPage.getViewer().addSelectionChangedListener(this);

            Control control = newPage.getControl();
            // createPageControl made the first page topControl, so it is non-null whenever a page
            // exists.
            if (pageSwitcher.topControl != control) {
                pageSwitcher.topControl.setVisible(false);
                pageSwitcher.topControl = control;
                control.setVisible(true);
                control.setFocus();
            }
        }
    }

    private void createPageControl(PresentationPage page) {
        if (page.getControl() == null || page.getControl().isDisposed()) {
            page.createControl(pageContainer);
        }
        Assert.isNotNull(page.getControl());

        // The first page created becomes the shown page; later ones stay hidden until pageChanged
        // shows them.
        if (pageSwitcher.topControl == null) {
            pageSwitcher.topControl = page.getControl();
        } else {
            page.getControl().setVisible(false);
        }
    }

    /**
     * Looks for the mind map in order: the input itself, the input adapted to IMindMap, then the
     * page adapted to IMindMap; null if none.
     */
    private IMindMap findMindMap(IGraphicalEditorPage sourcePage) {
        Object input = sourcePage.getInput();
        if (input instanceof IMindMap) {
            return (IMindMap) input;
        }
        if (input instanceof IAdaptable) {
            Object adapter = ((IAdaptable) input).getAdapter(IMindMap.class);
            if (adapter instanceof IMindMap) {
                return (IMindMap) adapter;
            }
        }
        return (IMindMap) sourcePage.getAdapter(IMindMap.class);
    }

    public PresentationPage getCurrentPage() {
        return getPage(currentPageIndex);
    }

    public ISelection getSelection() {
        PresentationPage currentPage = getCurrentPage();
        if (currentPage != null)
            return currentPage.getViewer().getSelection();
        return StructuredSelection.EMPTY;
    }

    public SideBar getSideBar() {
        return sideBar;
    }

    private void createSideBar(Composite parent) {
        sideBar = new SideBar(this);
        sideBar.createControl(parent);
        // moveAbove(null) puts the side bar at the top of the z-order, so it draws over
        // pageContainer where they overlap.
        sideBar.getControl().moveAbove(null);
        // Seeds the new side bar with the current selection; later changes arrive through
        // selectionChanged.
        sideBar.setSelection(getCurrentPage(), getSelection());
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
        // A close request first cancels an active non-default tool, then
        // hides a visible side bar, and only then closes the window.
        if (getCurrentPage() != null
                && getCurrentPage().getViewer().getEditDomain().getActiveTool() != getCurrentPage()
                .getViewer().getEditDomain().getDefaultTool()) {
            return false;
        } else if (sideBar != null && sideBar.getControl() != null
                && !sideBar.getControl().isDisposed()
                && sideBar.getControl().isVisible()
                && Boolean.TRUE.equals(properties
                        .get("org.fenbevo.ui.presentation.showingSideBar"))) {
            // With the showing flag TRUE, running the toggle action starts the hide job instead of
            // closing.
            IAction action = actionRegistry
                    .getAction("org.fenbevo.ui.presentation.action.sideBar");
            if (action != null) {
                action.run();
                return false;
            }
        }
        return super.canHandleShellCloseEvent();
    }

    /**
     * Starts the fade-out and returns false because the window is still open; CloseShellJob calls
     * hardClose later. Pages are disposed at once, while the shell is still fading.
     */
    @Override
    public boolean close() {
        if (closing) {
            hardClose();
        } else {
            if (fadeJob != null) {
                fadeJob.cancel();
                fadeJob = null;
            }
            getShell().getDisplay().timerExec(FADE_DELAY,
                    fadeJob = new CloseShellJob());
            if (pages != null) {
                for (PresentationPage page : pages) {
                    page.dispose();
                }
            }
            closing = true;
        }
        return false;
    }

    /**
     * Performs the real Window close; pages is dropped only if that succeeds.
     */
    private boolean hardClose() {
        boolean successful = super.close();
        if (successful) {
            pages = null;
        }
        return successful;
    }

    /**
     * Called by the current page's viewer; the side bar, once created, mirrors its selection.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        if (sideBar != null) {
            sideBar.setSelection(getCurrentPage(), event.getSelection());
        }

    }

    /**
     * Gets the display-filtered KeyDown and Traverse events: PAGE_DOWN matched with a 0 modifier
     * mask, or page-next traversal, advances; PAGE_UP or page-previous goes back.
     */
    public void handleEvent(Event event) {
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

    /**
     * Does nothing on the first page; nextPage likewise stops at the last, e.g. with 3 pages at
     * index 2 the test 2 < 2 fails.
     */
    private void prevPage() {
        if (currentPageIndex > 0) {
            setCurrentPage(currentPageIndex - 1);
        }
    }

    private void nextPage() {
        if (currentPageIndex < getPageCount() - 1) {
            setCurrentPage(currentPageIndex + 1);
        }
    }

    /**
     * Check-box action that turns the light on or off on every page. The new state comes from the
     * stored lightOnOff flag, not from isChecked, so after open() cleared the flag the next run
     * turns the light on.
     */
    private class LightAction extends Action {
        public LightAction() {
            super(null, AS_CHECK_BOX);
            setToolTipText(PresentationMessages.Light_toolTip);
            setId("org.fenbevo.ui.presentation.action.light");
            setChecked(false);
        }

        @Override
        public void run() {
            // With no pages there is nothing to light, and the flag is left unchanged.
            if (pages == null)
                return;
            Object o = properties
                    .get("org.fenbevo.ui.presentation.lightOnOff");
            setChecked(!Boolean.TRUE.equals(o));
            for (Iterator<PresentationPage> i = pages.iterator(); i.hasNext();) {
                PresentationPage page = i.next();
                page.turnLight(isChecked());
            }
            properties.set("org.fenbevo.ui.presentation.lightOnOff",
                    isChecked());
        }
    }

    /**
     * Quits through close(), so the window fades out rather than closing at once.
     */
    private class QuitAction extends Action {
        public QuitAction() {
            super(PresentationMessages.Quit_text);
            setToolTipText(PresentationMessages.Quit_toolTip);
            setId("org.fenbevo.ui.presentation.action.quit");
        }

        @Override
        public void run() {
            PresentationWindow.this.close();
        }
    }

    /**
     * Check-box action that slides the side bar in or out, reading and flipping the showingSideBar
     * flag the same way LightAction flips its flag.
     */
    private class ToggleSideBarAction extends Action {
        public ToggleSideBarAction() {
            super(null, AS_CHECK_BOX);
            setToolTipText(PresentationMessages.ShowSidebar_toolTip);
            setId("org.fenbevo.ui.presentation.action.sideBar");
            setChecked(false);
        }

        @Override
        public void run() {
            if (getContents() == null || getContents().isDisposed())
                return;

            Object o = properties
                    .get("org.fenbevo.ui.presentation.showingSideBar");
            setChecked(!Boolean.TRUE.equals(o));
            // A slide still in progress is cancelled so the new direction starts from the current
            // offset.
            if (sideBarJob != null) {
                sideBarJob.cancel();
                sideBarJob = null;
            }
            sideBarJob = isChecked() ? new ShowSideBarJob()
                    : new HideSideBarJob();
            Display.getCurrent().timerExec(15, sideBarJob);
            // The flag flips at once, before the slide ends, so canHandleShellCloseEvent and the
            // next run see the target state.
            properties.set("org.fenbevo.ui.presentation.showingSideBar",
                    isChecked());
        }
    }
}
