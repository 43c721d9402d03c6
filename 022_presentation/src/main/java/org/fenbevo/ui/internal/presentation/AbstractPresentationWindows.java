package org.fenbevo.ui.internal.presentation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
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
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.util.Cancelable;
import org.fenbevo.ui.util.ICancelable;
import org.fenbevo.ui.viewers.SWTUtils;

/**
 * Full-screen, borderless window that shows each mind-map page of a source editor as a
 * presentation page, with a fade-in on open and a fade-out on close. Subclasses make the pages and
 * lay out the contents.
 */
public abstract class AbstractPresentationWindows extends Window implements Listener {

    private static final int FADE_INTERVALS = 15;

    private static final int FADE_DELAY = 50;

    private static final int ALPHA_STEP = 20;

    /**
     * Fades the shell in, starting from the alpha set in configureShell (0). It steps by 20 every
     * 15 ms: 20, 40 … 240, then 260 is clamped to 255 and the job stops.
     */
    private class OpenShellJob extends Cancelable {
        int alpha = -1;

        @Override
        protected void doJob() {
            if (getShell() == null || getShell().isDisposed())
                return;

            // -1 means "not started", so the first tick reads the shell's real alpha. It is reset
            // to -1 at the end so a rerun reads it again.
            if (alpha < 0) {
                alpha = getShell().getAlpha();
            }
            alpha += ALPHA_STEP;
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
     * Fades the shell out from its current alpha, usually 255: 235, 215 … 15. The next step
     * reaches -5, which disposes the window through hardClose.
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
            alpha -= ALPHA_STEP;
            if (alpha <= 0) {
                alpha = -1;
                hardClose();
                return;
            }
            getShell().setAlpha(alpha);
            getShell().getDisplay().timerExec(FADE_INTERVALS, this);
        }

    }

    private ICancelable fadeJob = null;

    private boolean closing = false;

    private IGraphicalEditor sourceEditor;

    private Properties properties;

    protected List<IPresentationPage> pages;

    private Composite pageContainer;

    private int currentPageIndex = -1;

    private StackLayout pageSwitcher;

    public AbstractPresentationWindows(Shell parentShell) {
        super(parentShell);
        this.properties = new Properties();
        // open() blocks until the shell is disposed.
        setBlockOnOpen(true);
        // No title bar or border, so the window can fill the whole monitor.
        setShellStyle(SWT.NO_TRIM);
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

    @Override
    protected Rectangle getConstrainedShellBounds(Rectangle preferredSize) {
        // The bounds are used as given, without constraining them to the display.
        return preferredSize;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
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
        final Display TDisplay = display;
        newShell.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
        // Display-wide filters let Page Up and Page Down turn pages whatever control has focus.
        // They are removed when the shell is disposed.
        display.addFilter(SWT.Traverse, this);
        display.addFilter(SWT.KeyDown, this);
        newShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                TDisplay.removeFilter(SWT.Traverse, AbstractPresentationWindows.this);
                TDisplay.removeFilter(SWT.KeyDown, AbstractPresentationWindows.this);
            }
        });

        // Alpha 0 before going full screen so the window appears invisible and OpenShellJob fades
        // it in.
        newShell.setAlpha(0);
        newShell.setFullScreen(true);
        // Cancel any running fade so two jobs never change the alpha at the same time.
        if (fadeJob != null) {
            fadeJob.cancel();
            fadeJob = null;
        }
        newShell.getDisplay().timerExec(FADE_DELAY, fadeJob = new OpenShellJob());
        // Every path that disposes the shell ends here: it leaves full screen and notifies close
        // listeners.
        newShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                newShell.setFullScreen(false);
                handleCloseEvent();
            }
        });
    }

    /**
     * Called when the shell is disposed.
     */
    protected void handleCloseEvent() {
    }

    @Override
    public int open() {
        closing = false;
        return super.open();
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite contents = (Composite) super.createContents(parent);
        contents.setBackground(parent.getBackground());
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        contents.setLayout(getContentLayout());
        createPages(contents);
        return contents;
    }

    private void createPages(Composite parent) {
        this.pageContainer = new Composite(parent, SWT.NONE);
        pageContainer.setBackground(parent.getBackground());
        pageSwitcher = new StackLayout();
        pageContainer.setLayout(pageSwitcher);
        createPages();
    }

    private void createPages() {
        if (sourceEditor == null)
            return;

        // Pages without a mind map are skipped, so the start page is the one built from the
        // editor's active page, not the editor's page index.
        int activePage = -1;
        for (IGraphicalEditorPage sourcePage : sourceEditor.getPages()) {
            if (createPage(sourcePage) && sourcePage == sourceEditor.getActivePageInstance())
                activePage = getPageCount() - 1;
        }
        setCurrentPage(activePage);
    }

    private boolean createPage(IGraphicalEditorPage sourcePage) {
        IMindMap mindMap = findMindMap(sourcePage);
        if (mindMap == null)
            return false;

        addPage(createPage(mindMap));
        return true;
    }

    protected abstract IPresentationPage createPage(IMindMap mindMap);

    protected abstract Layout getContentLayout();

    private void addPage(IPresentationPage page) {
        if (pages == null)
            pages = new ArrayList<IPresentationPage>();
        pages.add(page);
        createPageControl(page);
    }

    public void setCurrentPage(int index) {
        int oldPageIndex = this.currentPageIndex;
        this.currentPageIndex = index;
        // Out-of-range indexes are accepted: getPage returns null, and pageChanged then only
        // detaches the old page.
        pageChanged(getPage(oldPageIndex), getPage(index));
    }

    public int getPageCount() {
        return pages == null ? 0 : pages.size();
    }

    public IPresentationPage getPage(int index) {
        return pages == null || index < 0 || index >= pages.size() ? null
                : pages.get(index);
    }

    /**
     * The previous top control is hidden, and the new one is shown and focused.
     */
    protected void pageChanged(IPresentationPage oldPage, IPresentationPage newPage) {
        if (newPage != null) {
            Control control = newPage.getControl();
            if (pageSwitcher.topControl != control) {
                pageSwitcher.topControl.setVisible(false);
                pageSwitcher.topControl = control;
                control.setVisible(true);
                control.setFocus();
            }
        }
    }

    private void createPageControl(IPresentationPage page) {
        if (page.getControl() == null || page.getControl().isDisposed()) {
            page.createControl(pageContainer);
        }
        Assert.isNotNull(page.getControl());

        // The first created page becomes the top control; later pages start hidden until selected.
        if (pageSwitcher.topControl == null) {
            pageSwitcher.topControl = page.getControl();
        } else {
            page.getControl().setVisible(false);
        }
    }

    /**
     * Lookup order: the page input itself, then the input's adapter, then the page's own adapter.
     * A null result makes createPage skip that page.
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

    public IPresentationPage getCurrentPage() {
        return getPage(currentPageIndex);
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    protected Composite getPageContainer() {
        return pageContainer;
    }

    @Override
    public boolean canHandleShellCloseEvent() {
        // A close request first cancels an active non-default tool, and only then closes the
        // window.
        if (getCurrentPage() != null
                && getCurrentPage().getViewer().getEditDomain().getActiveTool() != getCurrentPage()
                .getViewer().getEditDomain().getDefaultTool()) {
            // Returning false keeps the window open for this close request.
            return false;
        }
        return super.canHandleShellCloseEvent();
    }

    /**
     * Closing happens in two phases. The first call starts the fade-out, disposes the pages and
     * marks the window as closing. CloseShellJob then disposes the shell, and a second call while
     * fading disposes it at once. Always returns false.
     */
    @Override
    public boolean close() {
        deactivateContext();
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
                for (IPresentationPage page : pages) {
                    page.dispose();
                }
            }
            closing = true;
        }
        return false;
    }

    private boolean hardClose() {
        // Pages are dropped only if the shell was really closed.
        boolean successful = super.close();
        if (successful) {
            pages = null;
        }
        return successful;
    }

    /**
     * Releases what the subclass activated for the window; called by close().
     */
    protected void deactivateContext() {
    }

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

    private void prevPage() {
        if (currentPageIndex > 0) {
            setCurrentPage(currentPageIndex - 1);
        }
    }

    private void nextPage() {
        // At the first or last page the key press is ignored.
        if (currentPageIndex < getPageCount() - 1) {
            setCurrentPage(currentPageIndex + 1);
        }
    }
}
