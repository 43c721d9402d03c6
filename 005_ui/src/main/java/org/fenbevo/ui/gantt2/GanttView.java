/*
 * Shows a Gantt chart for the mind map on the active page of the active graphical editor, keeping
 * one GanttViewer per editor page inside a PageBook. Part-listener callbacks track which editor is
 * active. setEditor moves the page-change listener and the view's action bars to that editor, and
 * setSourcePage then finds or lazily builds the viewer for its active page and shows it, falling
 * back to a text page. The pages and viewers maps must change together: ensureGanttViewer fills
 * both and pageClosed empties both and disposes the chart control. Each time the shown viewer
 * changes, the print action is pointed at it.
 */
package org.fenbevo.ui.gantt2;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.fenbevo.verify.ui.AbstractProViewPart20141031;
import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.PageBook;
import org.fenbevo.gef.IInputChangedListener;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.ui.editor.IGlobalActionHandlerService;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.tabfolder.IPageClosedListener;

public class GanttView extends AbstractProViewPart20141031
        implements IPartListener, IPageChangedListener,
        IContributedContentsView, IPageClosedListener, IInputChangedListener {

    /**
     * Kept only as the last focus target in doSetFocus.
     */
    private Composite parentComposite;

    /**
     * Editor whose page changes drive the view; getContributingPart reports it, and it is null
     * when no graphical editor is tracked.
     */
    private IGraphicalEditor sourceEditor;
    /**
     * Page whose chart is showing; null means the default text page is shown.
     */
    private IGraphicalEditorPage sourcePage = null;

    /**
     * For each editor, the set of its pages that own a viewer; partClosed uses it to find which
     * viewers to close.
     */
    private Map<IGraphicalEditor, Collection<IGraphicalEditorPage>> pages = new HashMap<IGraphicalEditor, Collection<IGraphicalEditorPage>>();
    /**
     * Viewer per page, filled by ensureGanttViewer and emptied by pageClosed; this is also how a
     * viewer is reused when the user returns to a page.
     */
    private Map<IGraphicalEditorPage, GanttViewer> viewers = new HashMap<IGraphicalEditorPage, GanttViewer>();

    /**
     * Holds the default page and every viewer's control; showPage switches which one is visible.
     */
    private PageBook viewerStack = null;
    private GanttViewer currentViewer = null;

    private Composite defaultPage = null;

    private PrintGanttChartAction printAction = null;

    protected String getFeatureKey() {
        return "Gantt"; //$NON-NLS-1$
    }

    /**
     * Builds a zero-margin single-column grid so the PageBook fills the view, adds the print
     * button, then shows the current editor at once before listening for later part changes.
     */
    protected void doCreatePartControl(Composite parent) {
        parentComposite = parent;
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);

        viewerStack = new PageBook(composite, SWT.NONE);
        viewerStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Made before any viewer exists, so setSourcePage always has something to show.
        defaultPage = createDefaultPage(viewerStack);

        IToolBarManager toolBar = getViewSite().getActionBars()
                .getToolBarManager();
        printAction = new PrintGanttChartAction();
        toolBar.add(printAction);

        // getActiveEditor may return null or a non-graphical editor; partActivated ignores both.
        partActivated(getSite().getPage().getActiveEditor());
        getSite().getPage().addPartListener(this);
    }

    /**
     * Detaches from the editor first, then closes every viewer; the keys are copied with toArray
     * because pageClosed removes entries from viewers while the loop runs.
     */
    public void dispose() {
        setEditor(null);
        getSite().getPage().removePartListener(this);
        for (Object page : viewers.keySet().toArray()) {
            pageClosed(page);
        }
        super.dispose();
    }

    private Composite createDefaultPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));
        Label label = new Label(page, SWT.WRAP | SWT.LEFT);
        label.setText(GanttMessages.GanttView_DefaultText);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return page;
    }

    /**
     * Returns early for the same editor, so its listener and action bars are never added twice.
     */
    private void setEditor(IGraphicalEditor editor) {
        if (editor == sourceEditor)
            return;

        if (sourceEditor != null) {
            sourceEditor.removePageChangedListener(this);
            IGlobalActionHandlerService actionService = (IGlobalActionHandlerService) sourceEditor
                    .getAdapter(IGlobalActionHandlerService.class);
            if (actionService != null) {
                actionService.removeActionBars(getViewSite().getActionBars());
            }
        }

        sourceEditor = editor;

        if (sourceEditor != null) {
            sourceEditor.addPageChangedListener(this);
            IGlobalActionHandlerService actionService = (IGlobalActionHandlerService) sourceEditor
                    .getAdapter(IGlobalActionHandlerService.class);
            if (actionService != null) {
                actionService.addActionBars(getViewSite().getActionBars());
            }
            setSourcePage(sourceEditor.getActivePageInstance());
        } else {
            setSourcePage(null);
        }
    }

    /**
     * Shows the default page unless the page yields a viewer whose control is still alive.
     * viewerChanged runs even when the PageBook is already disposed, so the print action is then
     * disabled with null.
     */
    private void setSourcePage(IGraphicalEditorPage page) {
        if (page == sourcePage)
            return;

        sourcePage = page;
        GanttViewer newViewer = null;
        if (viewerStack != null && !viewerStack.isDisposed()) {
            Control pageToShow = defaultPage;
            currentViewer = null;
            if (sourcePage != null) {
                GanttViewer viewer = ensureGanttViewer(sourcePage);
                if (viewer != null && !viewer.getControl().isDisposed()) {
                    currentViewer = viewer;
                    pageToShow = viewer.getControl();
                    newViewer = viewer;
                }
            }
            viewerStack.showPage(pageToShow);
        }
        viewerChanged(newViewer);
    }

    /**
     * setGanttViewer enables the print action only for a non-null viewer.
     */
    private void viewerChanged(GanttViewer viewer) {
        printAction.setGanttViewer(viewer);
    }

    /**
     * A HashSet is used, so registering the same page again keeps a single entry.
     */
    private void registerSourcePage(IGraphicalEditorPage page) {
        IGraphicalEditor editor = page.getParentEditor();
        Collection<IGraphicalEditorPage> list = this.pages.get(editor);
        if (list == null) {
            list = new HashSet<IGraphicalEditorPage>();
            pages.put(editor, list);
        }
        list.add(page);
    }

    /**
     * Drops the editor's entry once its last page is gone, so pages holds only editors that still
     * own viewers.
     */
    private void unregisterSourcePage(IGraphicalEditorPage page) {
        IGraphicalEditor editor = page.getParentEditor();
        Collection<IGraphicalEditorPage> list = this.pages.get(editor);
        if (list != null) {
            list.remove(page);
        }
        if (list.isEmpty()) {
            pages.remove(editor);
        }
    }

    /**
     * Called only from setSourcePage after sourcePage has been set to page, so both names refer to
     * the same page here. Returns null when the page does not adapt to IMindMap, and setSourcePage
     * then shows the default page.
     */
    private GanttViewer ensureGanttViewer(IGraphicalEditorPage page) {
        GanttViewer viewer = getViewer(sourcePage);
        if (viewer == null) {
            IMindMap map = (IMindMap) sourcePage.getAdapter(IMindMap.class);
            if (map != null) {
                viewer = createGanttViewer(viewerStack, map.getCentralTopic(),
                        page);
                registerSourcePage(page);
                registerViewer(page, viewer);
            }
        }
        return viewer;
    }

    /**
     * Links the editor page's selection with the chart's, and listens to the page viewer so
     * inputChanged can rebuild the chart; unregisterViewer undoes these steps in reverse order.
     */
    private void registerViewer(IGraphicalEditorPage page, GanttViewer viewer) {
        viewers.put(page, viewer);
        viewer.getSelectionSynchronizer().addPrimary(page.getSelectionProvider());
        page.getViewer().addInputChangedListener(this);
    }

    private void unregisterViewer(IGraphicalEditorPage page,
            GanttViewer viewer) {
        page.getViewer().removeInputChangedListener(this);
        viewer.getSelectionSynchronizer().remove(page.getSelectionProvider());
        viewers.remove(page);
    }

    private GanttViewer getViewer(IGraphicalEditorPage page) {
        return viewers.get(page);
    }

    /**
     * The viewer uses the source page's command stack, so its commands share that stack with the
     * editor. The control is created inside parent before the input is set.
     */
    private GanttViewer createGanttViewer(Composite parent, Object input,
            IGraphicalEditorPage sourcePage) {
        GanttViewer viewer = new GanttViewer();
        viewer.setCommandStack(sourcePage.getEditDomain().getCommandStack());
        viewer.createControl(parent);
        viewer.setInput(input);
        return viewer;
    }

    private void disposeGanttViewer(GanttViewer viewer) {
        if (viewer != null && viewer.getControl() != null)
            viewer.getControl().dispose();
    }

    /**
     * Tries the chart first, then the PageBook, then the parent, skipping any disposed control.
     */
    protected void doSetFocus() {
        if (currentViewer != null && !currentViewer.getControl().isDisposed())
            currentViewer.setFocus();
        else if (viewerStack != null && !viewerStack.isDisposed())
            viewerStack.setFocus();
        else if (parentComposite != null && !parentComposite.isDisposed())
            parentComposite.setFocus();
    }

    /**
     * The editor switch is deferred with asyncExec and runs after the current event has finished.
     */
    public void partActivated(final IWorkbenchPart part) {
        if (!(part instanceof IGraphicalEditor))
            return;

        Display.getCurrent().asyncExec(new Runnable() {

            public void run() {
                setEditor((IGraphicalEditor) part);
            }

        });
    }

    public void partBroughtToTop(IWorkbenchPart part) {
    }

    /**
     * The editor's pages are looked up before setEditor(null); the set is copied with toArray
     * because pageClosed removes pages from it through unregisterSourcePage.
     */
    public void partClosed(IWorkbenchPart part) {
        // Any editor that owns Gantt viewers is cleaned up here.
        Collection<IGraphicalEditorPage> oldPages = this.pages.get(part);
        if (part == sourceEditor) {
            setEditor(null);
        }
        if (oldPages != null) {
            for (Object page : oldPages.toArray()) {
                pageClosed(page);
            }
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    /**
     * Records usage only when this view itself opens, not when other parts do.
     */
    public void partOpened(IWorkbenchPart part) {
        if (part == this)
            VerifyUI20141031.getUsageDataCollector().trackView("Gantt"); //$NON-NLS-1$
    }

    /**
     * Deferred like partActivated; by the time it runs the page may already be disposed, and then
     * it is skipped.
     */
    public void pageChanged(PageChangedEvent event) {
        final IGraphicalEditorPage page = (IGraphicalEditorPage) event
                .getSelectedPage();
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                if (page.isDisposed() || page.getControl() == null
                        || page.getControl().isDisposed())
                    return;
                setSourcePage(page);
            }
        });
    }

    /**
     * Receives a plain Object from IPageClosedListener, so any object that is not an editor page
     * is ignored.
     */
    public void pageClosed(Object pageObject) {
        if (pageObject instanceof IGraphicalEditorPage) {
            IGraphicalEditorPage page = (IGraphicalEditorPage) pageObject;
            unregisterSourcePage(page);
            GanttViewer viewer = getViewer(page);
            unregisterViewer(page, viewer);
            disposeGanttViewer(viewer);
        }
    }

    public IWorkbenchPart getContributingPart() {
        return sourceEditor;
    }

    /**
     * The sending viewer's "editorPage" property identifies the page; when that page has a viewer,
     * the chart is rebuilt from its mind map's central topic.
     */
    public void inputChanged(IViewer sender, Object newInput, Object oldInput) {
        IGraphicalEditorPage page = (IGraphicalEditorPage) sender
                .getProperties().get("editorPage"); //$NON-NLS-1$
        if (page != null) {
            GanttViewer viewer = getViewer(page);
            if (viewer != null) {
                IMindMap map = (IMindMap) page.getAdapter(IMindMap.class);
                if (map != null) {
                    viewer.setInput(map.getCentralTopic());
                }
            }
        }
    }
}
