/*
 * Shows a Gantt chart for the mind map in the active graphical editor, inside a dialog model part.
 * Part activation picks the source editor, and that editor's page changes pick the source page.
 * For each page a GanttViewer is built on first display, cached in viewers, and indexed per editor
 * in pages. A PageBook shows either that viewer's control or a fallback label page. Editor
 * selection is relayed through the inner provider, and changes to the editor page's input reset
 * the chart to the map's central topic. Content is only shown once isVerifyed is true, and closing
 * a page or editor unhooks its listeners and disposes its viewer.
 */
package org.fenbevo.ui.gantt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.fenbevo.verify.IValidity;
import net.fenbevo.verify.ui.internal.e4models.AbstractProDialogModelPart;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.IAction;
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
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.E4PartWrapper;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.services.IServiceLocator;
import org.fenbevo.gef.IInputChangedListener;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.ui.editor.IGlobalActionHandlerService;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.tabfolder.DelegatedSelectionProvider;
import org.fenbevo.ui.tabfolder.IPageClosedListener;

/**
 * One instance is the listener for all five interfaces, so every hook added in setSourceEditor,
 * registerViewer and init must be removed on the matching close or dispose path.
 */
public class GanttDialogPart extends AbstractProDialogModelPart
        implements IPartListener, IPageChangedListener, IPageClosedListener,
        IInputChangedListener, ISelectionChangedListener {

    public static final String PART_ID = "org.fenbevo.ui.dialogPart.gantt"; //$NON-NLS-1$

    public static final String GANTT_EDIT_CONTEXT_ID = "org.fenbevo.ui.context.gantt.edit"; //$NON-NLS-1$

    public static final String TASK_TREE_EDIT_CONTEXT_ID = "org.fenbevo.ui.context.gantt.taskTreeEdit"; //$NON-NLS-1$

    /**
     * Assigned only through setSourceEditor, which keeps the page-changed and selection listeners
     * attached to exactly this editor.
     */
    private IGraphicalEditor sourceEditor;

    /**
     * Holds the last selection relayed from the source editor and notifies listeners of this part;
     * the listener list is only created when the first listener is added.
     */
    private class SelectionProvider implements ISelectionProvider {

        private List<ISelectionChangedListener> selectionChangedListeners = null;

        private ISelection selection;

        @Override
        public void addSelectionChangedListener(
                ISelectionChangedListener listener) {
            if (selectionChangedListeners == null)
                selectionChangedListeners = new ArrayList<>();
            selectionChangedListeners.add(listener);
        }

        @Override
        public ISelection getSelection() {
            // A null selection is reported as StructuredSelection.EMPTY, so getSelection never
            // hands out null.
            return selection == null ? StructuredSelection.EMPTY : selection;
        }

        @Override
        public void removeSelectionChangedListener(
                ISelectionChangedListener listener) {
            if (selectionChangedListeners == null)
                return;
            selectionChangedListeners.remove(listener);
        }

        @Override
        public void setSelection(ISelection selection) {
            // Identity check: passing the same selection object again fires nothing, while an
            // equal but distinct object still fires.
            if (this.selection == selection)
                return;
            this.selection = selection;
            fireSelectionChanged(
                    new SelectionChangedEvent(this, getSelection()));
        }

        private void fireSelectionChanged(SelectionChangedEvent event) {
            if (selectionChangedListeners == null)
                return;
            // Iterating a copied array lets a listener remove itself during notification without
            // disturbing the loop.
            for (Object l : selectionChangedListeners.toArray()) {
                ((ISelectionChangedListener) l).selectionChanged(event);
            }
        }

    }

    /**
     * Page whose chart is shown; null makes showContentPage show the default label page.
     */
    private IGraphicalEditorPage sourcePage = null;

    /**
     * Per editor, the pages that have had a viewer built, so partClosed can close each of them
     * when the editor closes.
     */
    private Map<IGraphicalEditor, Collection<IGraphicalEditorPage>> pages = new HashMap<>();

    /**
     * One GanttViewer per editor page; entries are added by ensureGanttViewer and removed by
     * unregisterViewer.
     */
    private Map<IGraphicalEditorPage, GanttViewer> viewers = new HashMap<>();

    /**
     * PageBook that holds the default page and every Gantt viewer control, showing one at a time.
     */
    private PageBook viewerStack = null;

    private Composite defaultPage = null;

    private ISelectionProvider selectionProvider;

    /**
     * Action bars of the view site, stored by postConfiguration and handed to the editor's global
     * action handler service.
     */
    private IActionBars actionBars;

    /**
     * Registers for part events on the window's active page so that editor activation and closing
     * drive the chart; with no page, nothing is tracked.
     */
    @Override
    protected void init() {
        super.init();
        IWorkbenchPage page = getActivatePage();
        if (page != null) {
            page.addPartListener(this);
        }
    }

    @Override
    protected void doCreateProPartControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);

        GridData layoutData = new GridData(GridData.FILL_BOTH);
        // Preferred size of 700 by 380 pixels for the dialog content; FILL_BOTH still lets it
        // grow.
        layoutData.widthHint = 700;
        layoutData.heightHint = 380;
        composite.setLayoutData(layoutData);

        viewerStack = new PageBook(composite, SWT.NONE);
        viewerStack.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The default page is built before the active editor is fed in, so showContentPage always
        // has a fallback; partActivated ignores a null or non-graphical active editor.
        defaultPage = createDefaultPage(viewerStack);
        IWorkbenchPage page = getActivatePage();
        if (page != null) {
            partActivated(page.getActiveEditor());
        }
    }

    /**
     * Copies the undo and redo handlers of the contributed editor into the view's action bars and
     * puts the command and handler services into the view's context. Returns true only after
     * retargeting; it returns false when the site is not a view site, there is no source editor,
     * either action bars object is null, or there is no service locator. The view's action bars
     * are stored even when it returns false.
     */
    @Override
    protected boolean postConfiguration(IWorkbenchPart workbenchPart,
            MPart part) {
        super.postConfiguration(workbenchPart, part);
        IWorkbenchPartSite site = workbenchPart.getSite();
        IGraphicalEditor editor = getContributedEditor();
        if (!(site instanceof IViewSite) || editor == null) {
            return false;
        }
        IActionBars sourceActionBars = editor.getEditorSite().getActionBars();
        IActionBars targetActionBars = ((IViewSite) site).getActionBars();
        this.actionBars = targetActionBars;
        if (sourceActionBars != null && targetActionBars != null) {
            IServiceLocator serviceLocator = targetActionBars
                    .getServiceLocator();
            if (serviceLocator == null) {
                return false;
            }
            IEclipseContext eclipseContext = serviceLocator
                    .getService(IEclipseContext.class);
            eclipseContext.set(ECommandService.class,
                    serviceLocator.getService(ECommandService.class));
            eclipseContext.set(EHandlerService.class,
                    serviceLocator.getService(EHandlerService.class));
            retargetAction(sourceActionBars, targetActionBars,
                    ActionFactory.UNDO.getId());
            retargetAction(sourceActionBars, targetActionBars,
                    ActionFactory.REDO.getId());
            return true;
        }
        return false;
    }

    private void retargetAction(IActionBars sourceActionBars,
            IActionBars targetActionBars, String actionId) {
        // When the editor has no handler for the id, the view's existing handler is left in place.
        IAction handler = sourceActionBars.getGlobalActionHandler(actionId);
        if (handler != null) {
            targetActionBars.setGlobalActionHandler(actionId, handler);
        }
    }

    @Override
    protected void dispose() {
        // After the superclass disposes, the part detaches from the source editor and the page. It
        // then closes each tracked editor, iterating a copied key array because partClosed removes
        // entries from pages.
        super.dispose();
        setSourceEditor(null);
        IWorkbenchPage page = getActivatePage();
        if (page != null) {
            page.removePartListener(this);
        }
        for (Object ed : pages.keySet().toArray()) {
            partClosed((IGraphicalEditor) ed);
        }
    }

    /**
     * Does nothing before the controls exist or after they are disposed. For a source page this
     * builds its viewer on first use, and falls back to the default page when no viewer can be
     * made or its control is gone.
     */
    private void showContentPage() {
        if (viewerStack == null || viewerStack.isDisposed())
            return;
        Control pageToShow = defaultPage;
        if (sourcePage != null) {
            GanttViewer viewer = ensureGanttViewer(sourcePage);
            if (viewer != null && !viewer.getControl().isDisposed()) {
                pageToShow = viewer.getControl();
            }
        }
        viewerStack.showPage(pageToShow);
    }

    private Composite createDefaultPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout());
        page.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label label = new Label(page, SWT.LEFT | SWT.WRAP);
        label.setText(GanttMessages.GanttView_DefaultText);
        label.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        return page;
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();
        // Relays each selection from the source editor's provider into this part's own provider.
        getSelectionProvider().setSelection(selection);
    }

    @Override
    public void inputChanged(IViewer viewer, Object newInput, Object oldInput) {
        // The source page is read from the editor viewer's "editorPage" property. Pages without a
        // cached Gantt viewer or without a mind map adapter are ignored; otherwise the chart is
        // reset to the map's central topic.
        if (viewerStack == null || viewerStack.isDisposed())
            return;
        IGraphicalEditorPage page = (IGraphicalEditorPage) viewer
                .getProperties().get("editorPage"); //$NON-NLS-1$
        if (page == null)
            return;
        GanttViewer ganttViewer = getViewer(page);
        if (ganttViewer == null)
            return;
        IMindMap map = (IMindMap) page.getAdapter(IMindMap.class);
        if (map == null)
            return;
        ganttViewer.setInput(map.getCentralTopic());
    }

    @Override
    public void pageClosed(Object pageObject) {
        // Objects that are not editor pages are ignored. The viewer is looked up before
        // unregisterViewer drops it from the map, so it can still be disposed afterwards.
        if (pageObject instanceof IGraphicalEditorPage) {
            IGraphicalEditorPage page = (IGraphicalEditorPage) pageObject;
            unregisterSourcePage(page);
            GanttViewer viewer = getViewer(page);
            unregisterViewer(page, viewer);
            disposeGanttViewer(viewer);
        }
    }

    @Override
    public void pageChanged(PageChangedEvent event) {
        // Display.getCurrent only returns a display on the UI thread, so this must be called
        // there. The switch is deferred to a later event loop turn, by which time the page may
        // already be disposed, hence the checks before it is made the source page.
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

    @Override
    public void partActivated(IWorkbenchPart part) {
        // Parts that are not graphical editors are ignored, so the chart keeps showing the last
        // editor's page.
        if (!(part instanceof IGraphicalEditor))
            return;
        setSourceEditor((IGraphicalEditor) part);
        // postConfiguration runs again through the e4 wrapper so that the undo and redo handlers
        // follow the newly activated editor.
        MPart partModel = (MPart) getAdapter(MPart.class);
        Object wp = partModel.getTransientData().get("e4Wrapper"); //$NON-NLS-1$
        if (wp instanceof E4PartWrapper) {
            postConfiguration((IWorkbenchPart) wp, partModel);
        }
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        if (!(part instanceof IGraphicalEditor))
            return;
        // The editor's entry is removed from pages first, so unregisterSourcePage finds nothing
        // left for it. Each of its pages is then unhooked and its viewer disposed, and a closing
        // source editor resets the chart to the default page.
        Collection<IGraphicalEditorPage> oldPages = pages.remove(part);
        if (part == this.sourceEditor) {
            setSourceEditor(null);
        }
        if (oldPages != null) {
            for (Object o : oldPages.toArray()) {
                pageClosed(o);
            }
        }
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
    }

    /**
     * The provider is created on first request, so selections relayed before any listener
     * registers are still kept.
     */
    public ISelectionProvider getSelectionProvider() {
        if (selectionProvider == null)
            selectionProvider = new SelectionProvider();
        return selectionProvider;
    }

    public IGraphicalEditor getContributedEditor() {
        return this.sourceEditor;
    }

    private void setSourceEditor(IGraphicalEditor sourceEditor) {
        // Setting the same editor is a no-op. Otherwise the old editor's page and asynchronous
        // selection listeners are removed before the new editor's are added. The source page is
        // synced to the new editor's active page and the new editor's current selection is seeded.
        // The site's selection provider is cast to DelegatedSelectionProvider; null clears the
        // source page.
        if (this.sourceEditor == sourceEditor)
            return;
        if (this.sourceEditor != null) {
            this.sourceEditor.removePageChangedListener(this);
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) this.sourceEditor
                    .getSite().getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.removeAsyncSelectionChangedListener(this);
            }
        }
        this.sourceEditor = sourceEditor;
        if (this.sourceEditor != null) {
            sourceEditor.addPageChangedListener(this);
            setSourcePage(sourceEditor.getActivePageInstance());
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) sourceEditor
                    .getSite().getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.addAsyncSelectionChangedListener(this);
                getSelectionProvider()
                        .setSelection(selectionProvider.getSelection());
            }
        } else {
            setSourcePage(null);
        }
    }

    private void setSourcePage(IGraphicalEditorPage page) {
        if (page == this.sourcePage)
            return;
        this.sourcePage = page;
        // Before verification only the field changes; notifyValidity shows the content later, once
        // isVerifyed turns true.
        if (isVerifyed())
            showContentPage();
    }

    /**
     * A HashSet per editor means registering the same page twice keeps a single entry.
     */
    private void registerSourcePage(IGraphicalEditorPage page) {
        IGraphicalEditor editor = page.getParentEditor();
        Collection<IGraphicalEditorPage> list = pages.get(editor);
        if (list == null) {
            list = new HashSet<>();
            pages.put(editor, list);
        }
        list.add(page);
    }

    private void unregisterSourcePage(IGraphicalEditorPage page) {
        IGraphicalEditor editor = page.getParentEditor();
        Collection<IGraphicalEditorPage> list = pages.get(editor);
        if (list != null) {
            list.remove(page);
            // The editor's entry is dropped once its last page is removed, so keys in pages are
            // only editors with live viewers.
            if (list.isEmpty()) {
                pages.remove(editor);
            }
        }
    }

    /**
     * Returns the cached viewer, or builds one whose input is the mind map's central topic and
     * registers it. Returns null when the page has no IMindMap adapter, which makes
     * showContentPage show the default page. The lookup and adapter use sourcePage while creation
     * and registration use the page parameter.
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

    private void registerViewer(IGraphicalEditorPage page, GanttViewer viewer) {
        viewers.put(page, viewer);
        // The page's selection provider is added as primary to the viewer's synchronizer, and
        // input changes on the page's viewer are watched so the chart follows a new map root.
        viewer.getSelectionSynchronizer().addPrimary(page.getSelectionProvider());
        page.getViewer().addInputChangedListener(this);
    }

    /**
     * Reverses registerViewer: it stops watching input, detaches the page's selection provider,
     * and removes the map entry even when the viewer is null.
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

    private GanttViewer createGanttViewer(Composite parent, Object input,
            IGraphicalEditorPage sourcePage) {
        GanttViewer viewer = new GanttViewer();
        // Sharing the editor page's command stack places Gantt edits on the same undo history as
        // the editor. Creating the control inside viewerStack makes it a page of the PageBook.
        viewer.setCommandStack(sourcePage.getEditDomain().getCommandStack());
        viewer.createControl(parent);
        viewer.setInput(input);
        return viewer;
    }

    private void disposeGanttViewer(GanttViewer viewer) {
        // Only the SWT control is disposed; a viewer without a control is left untouched.
        if (viewer != null && viewer.getControl() != null) {
            viewer.getControl().dispose();
        }
    }

    /**
     * Returns null when the part has no workbench window adapter, so callers must check before
     * adding or removing listeners.
     */
    private IWorkbenchPage getActivatePage() {
        IWorkbenchWindow window = (IWorkbenchWindow) getAdapter(
                IWorkbenchWindow.class);
        if (window != null) {
            return window.getActivePage();
        }
        return null;
    }

    @Override
    protected String getUserDataKey() {
        return "Gantt"; //$NON-NLS-1$
    }

    @Override
    protected String getFeatureKey() {
        return "Gantt"; //$NON-NLS-1$
    }

    @Override
    public void notifyValidity(IValidity validity) {
        super.notifyValidity(validity);
        if (viewerStack == null || viewerStack.isDisposed())
            return;
        viewerStack.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (isVerifyed()) {
                    showContentPage();
                }
            }
        });
    }

    /**
     * Returns null when there is no source page or its viewer has not been built yet.
     */
    public GanttViewer getCurrentViewer() {
        return getViewer(sourcePage);
    }

    /**
     * Registers this view's action bars with the source editor's global action handler service;
     * deactivateGlobalActionHanlders removes them again, so the two calls are meant to be paired.
     */
    public void activateGlobalActionHandlers() {
        if (sourceEditor != null) {
            IGlobalActionHandlerService actionService = (IGlobalActionHandlerService) sourceEditor
                    .getAdapter(IGlobalActionHandlerService.class);
            if (actionService != null) {
                actionService.addActionBars(actionBars);
            }
        }

    }

    public void deactivateGlobalActionHanlders() {
        if (sourceEditor != null) {
            IGlobalActionHandlerService actionService = (IGlobalActionHandlerService) sourceEditor
                    .getAdapter(IGlobalActionHandlerService.class);
            if (actionService != null) {
                actionService.removeActionBars(actionBars);
            }
        }
    }

}
