/*
 * Shows a Gantt chart for the mind map behind the active graphical editor page. It keeps one
 * GanttViewer per editor page inside a PageBook, and shows a text page when no map is available.
 * Part activation and page-change events are deferred with asyncExec and then passed to setEditor
 * and setSourcePage, which move listeners and action bars and switch the visible viewer. The pages
 * and viewers maps record each editor page that got a viewer, so closing an editor or page can
 * unregister its listeners and dispose its controls. Selections from the source editor are
 * forwarded through an inner provider installed as the view site's selection provider.
 */
package org.fenbevo.ui.gantt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.fenbevo.verify.ui.AbstractProViewPart20141031;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.tabfolder.IPageClosedListener;

public class GanttView extends AbstractProViewPart20141031
        implements IPartListener, IPageChangedListener,
        IContributedContentsView, IPageClosedListener, IInputChangedListener,
        ISelectionChangedListener {

    public static final String GANTT_EDIT_CONTEXT_ID = "org.fenbevo.ui.context.gantt.edit"; //$NON-NLS-1$

    public static final String TASK_TREE_EDIT_CONTEXT_ID = "org.fenbevo.ui.context.gantt.taskTreeEdit"; //$NON-NLS-1$

    /**
     * Selection provider installed on the view site. It stores the last selection forwarded from
     * the source editor and notifies its own listeners, creating the listener list lazily on the
     * first registration.
     */
    private class SelectionProvider implements ISelectionProvider {

        private List<ISelectionChangedListener> selectionChangedListeners = null;
        private ISelection selection;

        public void addSelectionChangedListener(ISelectionChangedListener listener) {
            if (selectionChangedListeners == null)
                selectionChangedListeners = new ArrayList<ISelectionChangedListener>();
            selectionChangedListeners.add(listener);
        }

        public ISelection getSelection() {
            // A null selection is reported as the empty structured selection, so getSelection
            // never returns null.
            return selection == null ? StructuredSelection.EMPTY : selection;
        }

        public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            if (selectionChangedListeners == null)
                return;
            selectionChangedListeners.remove(listener);
        }

        public void setSelection(ISelection selection) {
            // This is an identity check: passing the same selection object again fires nothing,
            // while an equal but new object still notifies listeners.
            if (this.selection == selection)
                return;
            this.selection = selection;
            fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
        }

        private void fireSelectionChanged(SelectionChangedEvent event) {
            if (selectionChangedListeners == null)
                return;
            // Notification iterates over an array copy, so a listener may add or remove listeners
            // during the callback without a ConcurrentModificationException.
            for (Object listener : selectionChangedListeners.toArray())
                ((ISelectionChangedListener) listener).selectionChanged(event);
        }
    }

    private Composite parentComposite;

    private IGraphicalEditor sourceEditor;

    private IGraphicalEditorPage sourcePage = null;

    /**
     * Maps each editor to the set of its pages that have a Gantt viewer; partClosed uses it to
     * find the pages to tear down.
     */
    private Map<IGraphicalEditor, Collection<IGraphicalEditorPage>> pages = new HashMap<IGraphicalEditor, Collection<IGraphicalEditorPage>>();

    /**
     * Holds the Gantt viewer built for each editor page; entries are dropped in pageClosed through
     * unregisterViewer.
     */
    private Map<IGraphicalEditorPage, GanttViewer> viewers = new HashMap<IGraphicalEditorPage, GanttViewer>();

    /**
     * Contains the default page and every Gantt viewer control, with one shown at a time.
     */
    private PageBook viewerStack = null;

    /**
     * The viewer whose control is on top of viewerStack, or null while the default page is shown.
     */
    private GanttViewer currentViewer = null;

    private Composite defaultPage = null;

    private ISelectionProvider selectionProvider;

    private Properties properties;

    protected int getRequiredFeatures() {
        return 3;
    }

    protected String getFeatureKey() {
        return "Gantt"; //$NON-NLS-1$
    }

    /**
     * Builds a zero-margin single-column layout whose only child is the page book. It then
     * installs the selection provider and adopts the already active editor before listening for
     * later part events.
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

        // viewer stack
        viewerStack = new PageBook(composite, SWT.NONE);
        viewerStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        defaultPage = createDefaultPage(viewerStack);

        getSite().setSelectionProvider(getSelectionProvider());

        // The current active editor is handled explicitly because the part listener added next
        // reports only later activations; partActivated ignores null and non-graphical editors.
        partActivated(getSite().getPage().getActiveEditor());
        getSite().getPage().addPartListener(this);
    }

    /**
     * Detaches from the source editor first, then closes each editor that still has pages, so
     * their listeners are removed and their viewer controls disposed. The keys are copied to an
     * array because partClosed removes entries from pages.
     */
    public void dispose() {
        setEditor(null);
        getSite().getPage().removePartListener(this);
        for (Object editor : pages.keySet().toArray()) {
            partClosed((IGraphicalEditor) editor);
        }
        super.dispose();
    }

    /**
     * Placeholder shown in viewerStack when no editor is active or the active page yields no Gantt
     * viewer.
     */
    private Composite createDefaultPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));
        Label label = new Label(page, SWT.LEFT | SWT.WRAP);
        label.setText(GanttMessages.GanttView_DefaultText);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return page;
    }

    /**
     * Switches the source editor. The old one loses the page-change listener, the view's action
     * bars and the selection listener; the new one gains them. The new editor's active page is
     * then shown and its current selection copied in. Passing null shows the default page, and an
     * unchanged editor returns at once.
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
            ISelectionProvider selectionProvider = sourceEditor.getSite()
                    .getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.removeSelectionChangedListener(this);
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
            ISelectionProvider selectionProvider = sourceEditor.getSite()
                    .getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.addSelectionChangedListener(this);
                // Seeds the view's selection right away, since selectionChanged fires only on
                // later changes in the editor.
                getSelectionProvider().setSelection(
                        selectionProvider.getSelection());
            }
        } else {
            setSourcePage(null);
        }
    }

    /**
     * Shows the Gantt viewer for the page, creating it on first use. It falls back to the default
     * page when the page is null, has no mind map adapter, or its viewer control is disposed. When
     * viewerStack is missing or disposed, only sourcePage is updated.
     */
    private void setSourcePage(IGraphicalEditorPage page) {
        if (page == sourcePage)
            return;

        sourcePage = page;

        GanttViewer newViewer = null;
        if (viewerStack != null && !viewerStack.isDisposed()) {
            Control pageToShow = defaultPage;
            // Reset first so a failed lookup leaves currentViewer null instead of pointing at the
            // previous page's viewer.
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

    private void viewerChanged(GanttViewer viewer) {
    }

    /**
     * Files the page under its parent editor, creating that editor's HashSet on first use;
     * registering a page twice leaves one entry.
     */
    private void registerSourcePage(IGraphicalEditorPage page) {
        IGraphicalEditor editor = page.getParentEditor();
        Collection<IGraphicalEditorPage> list = pages.get(editor);
        if (list == null) {
            list = new HashSet<IGraphicalEditorPage>();
            pages.put(editor, list);
        }
        list.add(page);
    }

    /**
     * Drops the editor's entry once its last page is removed, so pages holds only editors with at
     * least one registered page.
     */
    private void unregisterSourcePage(IGraphicalEditorPage page) {
        IGraphicalEditor editor = page.getParentEditor();
        Collection<IGraphicalEditorPage> list = pages.get(editor);
        if (list != null) {
            list.remove(page);
            if (list.isEmpty()) {
                pages.remove(editor);
            }
        }
    }

    /**
     * Returns the cached viewer if there is one. Otherwise it builds a viewer whose input is the
     * central topic of the page's IMindMap adapter and registers it in both maps. Returns null
     * when the page does not adapt to IMindMap.
     */
    private GanttViewer ensureGanttViewer(IGraphicalEditorPage page) {
        GanttViewer viewer = getViewer(sourcePage);
        if (viewer == null) {
            IMindMap map = (IMindMap) sourcePage
                    .getAdapter(IMindMap.class);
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
     * Makes the editor page's selection provider a primary source for the Gantt viewer's selection
     * synchronizer. It also listens for input changes on the page's viewer so inputChanged can
     * refresh the chart.
     */
    private void registerViewer(IGraphicalEditorPage page, GanttViewer viewer) {
        viewers.put(page, viewer);
        viewer.getSelectionSynchronizer().addPrimary(
                page.getSelectionProvider());
        page.getViewer().addInputChangedListener(this);
    }

    /**
     * Reverses registerViewer: stops listening to the page viewer's input, removes the page's
     * selection provider from the synchronizer and forgets the mapping.
     */
    private void unregisterViewer(IGraphicalEditorPage page,
            GanttViewer viewer) {
        if (page != null) {
            page.getViewer().removeInputChangedListener(this);
        }
        if (viewer != null) {
            viewer.getSelectionSynchronizer().remove(page.getSelectionProvider());
        }
        viewers.remove(page);
    }

    private GanttViewer getViewer(IGraphicalEditorPage page) {
        return viewers.get(page);
    }

    /**
     * The Gantt viewer uses the editor page's command stack, so commands run in the chart land on
     * the same undo history as the page. The control is created under parent before the input is
     * set.
     */
    private GanttViewer createGanttViewer(Composite parent, Object input,
            IGraphicalEditorPage sourcePage) {
        GanttViewer viewer = new GanttViewer();
        viewer.setCommandStack(sourcePage.getEditDomain().getCommandStack());
        viewer.createControl(parent);
        viewer.setInput(input);
        return viewer;
    }

    /**
     * Disposing the control also removes it from the page book that holds it.
     */
    private void disposeGanttViewer(GanttViewer viewer) {
        if (viewer != null && viewer.getControl() != null) {
            viewer.getControl().dispose();
        }
    }

    /**
     * Gives focus to the most specific live widget: the visible Gantt viewer, else the page book,
     * else the parent composite.
     */
    protected void doSetFocus() {
        if (currentViewer != null && !currentViewer.getControl().isDisposed())
            currentViewer.setFocus();
        else if (viewerStack != null && !viewerStack.isDisposed())
            viewerStack.setFocus();
        else if (parentComposite != null && !parentComposite.isDisposed())
            parentComposite.setFocus();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IPartListener#partActivated(org.eclipse.ui.IWorkbenchPart)
     */
    public void partActivated(IWorkbenchPart part) {
        // Only graphical editors drive this view; activating any other part leaves the current
        // source editor in place.
        if (!(part instanceof IGraphicalEditor))
            return;
        final IWorkbenchPart activePart = part;
        // Display.getCurrent is non-null only on the UI thread, so this must be called there; the
        // editor switch itself runs after the activation event completes.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                setEditor((IGraphicalEditor) activePart);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IPartListener#partBroughtToTop(org.eclipse.ui.IWorkbenchPart)
     */
    public void partBroughtToTop(IWorkbenchPart part) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IPartListener#partClosed(org.eclipse.ui.IWorkbenchPart)
     */
    public void partClosed(IWorkbenchPart part) {
        // Takes the closed part's page set out of the map before handling it; parts that were
        // never registered yield null here.
        Collection<IGraphicalEditorPage> pages = this.pages.remove(part);
        // Detaching from a closing source editor first switches to the default page before its
        // viewers are disposed below.
        if (part == sourceEditor) {
            setEditor(null);
        }
        if (pages != null) {
            for (Object page : pages.toArray()) {
                pageClosed(page);
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IPartListener#partDeactivated(org.eclipse.ui.IWorkbenchPart)
     */
    public void partDeactivated(IWorkbenchPart part) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IPartListener#partOpened(org.eclipse.ui.IWorkbenchPart)
     */
    public void partOpened(IWorkbenchPart part) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.IPageChangedListener#pageChanged(org.eclipse.jface.dialogs.PageChangedEvent)
     */
    public void pageChanged(PageChangedEvent event) {
        // The selected page is cast without a check, so every page of a source editor must be an
        // IGraphicalEditorPage.
        final IGraphicalEditorPage page = (IGraphicalEditorPage) event
                .getSelectedPage();
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                // The page may be closed before the deferred task runs, so disposed pages or pages
                // without a live control are skipped.
                if (page.isDisposed() || page.getControl() == null
                        || page.getControl().isDisposed()) {
                    return;
                }
                setSourcePage(page);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.tabfolder.IPageClosedListener#pageClosed(java.lang.Object)
     */
    public void pageClosed(Object page) {
        // Objects that are not graphical editor pages are ignored. Listeners are unregistered
        // before the control is disposed, while the page and viewer are still intact.
        if (page instanceof IGraphicalEditorPage) {
            IGraphicalEditorPage gPage = (IGraphicalEditorPage) page;
            unregisterSourcePage(gPage);
            GanttViewer viewer = getViewer(gPage);
            unregisterViewer(gPage, viewer);
            disposeGanttViewer(viewer);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.IContributedContentsView#getContributingPart()
     */
    public IWorkbenchPart getContributingPart() {
        // Null when no graphical editor is the source.
        return sourceEditor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.gef.IInputChangedListener#inputChanged(org.fenbevo.gef.IViewer,
     *      java.lang.Object, java.lang.Object)
     */
    public void inputChanged(IViewer viewer, Object newInput, Object oldInput) {
        // The editor page is found through the "editorPage" property of the mind map viewer. If
        // that property is absent, or the page has no Gantt viewer, nothing happens; otherwise the
        // chart is switched to the map's current central topic.
        IGraphicalEditorPage page = (IGraphicalEditorPage) viewer
                .getProperties().get("editorPage"); //$NON-NLS-1$
        if (page != null) {
            GanttViewer ganttViewer = getViewer(page);
            if (ganttViewer != null) {
                IMindMap map = (IMindMap) page.getAdapter(IMindMap.class);
                if (map != null) {
                    ganttViewer.setInput(map.getCentralTopic());
                }
            }
        }
    }

    /**
     * @return the currentViewer
     */
    public GanttViewer getCurrentViewer() {
        return currentViewer;
    }

    /**
     * Created on first call and reused afterwards, including by the site registration in
     * doCreatePartControl.
     */
    public ISelectionProvider getSelectionProvider() {
        if (selectionProvider == null)
            selectionProvider = new SelectionProvider();
        return selectionProvider;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent event) {
        // Forwards the source editor's selection to the view's own provider and, through it, to
        // the site's listeners.
        ISelection selection = event.getSelection();
        getSelectionProvider().setSelection(selection);
    }

    /**
     * Adds the view's action bars to the source editor's global action handler service. Nothing
     * happens when no editor is active or it has no such adapter.
     */
    public void activateGlobalActionHandlers() {

        if (sourceEditor != null) {
            IGlobalActionHandlerService actionService = (IGlobalActionHandlerService) sourceEditor
                    .getAdapter(IGlobalActionHandlerService.class);
            if (actionService != null) {
                actionService.addActionBars(getViewSite().getActionBars());
            }
        }

    }

    /**
     * Counterpart of activateGlobalActionHandlers; it removes the view's action bars from the
     * source editor's service.
     */
    public void deactivateGlobalActionHanlders() {
        if (sourceEditor != null) {
            IGlobalActionHandlerService actionService = (IGlobalActionHandlerService) sourceEditor
                    .getAdapter(IGlobalActionHandlerService.class);
            if (actionService != null) {
                actionService.removeActionBars(getViewSite().getActionBars());
            }
        }
    }

    /**
     * Created on first access.
     */
    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

}
