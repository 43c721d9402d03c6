// Host stand-in: the mind-map editor (id org.fenbevo.ui.MindMapEditor), one page per sheet.
package org.fenbevo.ui.internal.editor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.command.CommandStack;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.command.ICommandStackListener;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.tabfolder.DelegatedSelectionProvider;
import org.fenbevo.ui.tabfolder.IPageClosedListener;

public class MindMapEditor extends MultiPageEditorPart implements IGraphicalEditor,
        ICommandStackListener {

    private final CommandStack commandStack = new CommandStack();

    private final List<MindMapEditorPage> pages = new ArrayList<MindMapEditorPage>();

    private final DelegatedSelectionProvider selectionProvider = new DelegatedSelectionProvider();

    private final ToolBarManager toolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);

    /**
     * The page change listeners that are page closed listeners too: they are told when the pages
     * close with the editor.
     */
    private final ListenerList<IPageClosedListener> pageClosedListeners = new ListenerList<IPageClosedListener>();

    /**
     * Holds the editor's contents; the editor layouts lay it out.
     */
    private Composite layoutContainer;

    private final IEditorLayoutManager layoutManager = new IEditorLayoutManager() {

        private IEditorLayout activeLayout = null;

        public IEditorLayout getActiveLayout() {
            return activeLayout;
        }

        public void setActiveLayout(IEditorLayout layout) {
            restoreDefault();
            activeLayout = layout;
            layout.activate(layoutContainer);
            if (layout.getSWTLayout() != null)
                layoutContainer.setLayout(layout.getSWTLayout());
            layoutContainer.layout(true, true);
        }

        public void restoreDefault() {
            if (activeLayout == null)
                return;
            IEditorLayout layout = activeLayout;
            activeLayout = null;
            layout.deactivate(layoutContainer);
            layoutContainer.setLayout(new FillLayout());
            layoutContainer.layout(true, true);
        }
    };

    private final Action undoAction = new Action() {
        public void run() {
            commandStack.undo();
        }
    };

    private final Action redoAction = new Action() {
        public void run() {
            commandStack.redo();
        }
    };

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (!(input instanceof MindMapEditorInput))
            throw new PartInitException("Not a workbook: " + input.getName()); //$NON-NLS-1$
        IWorkbookRef workbookRef = ((MindMapEditorInput) input).getWorkbookRef();
        if (workbookRef != null) {
            try {
                workbookRef.open(null);
            } catch (InvocationTargetException e) {
                throw new PartInitException("Cannot open " + input.getName(), //$NON-NLS-1$
                        e.getTargetException());
            } catch (InterruptedException e) {
                throw new PartInitException("Opening cancelled: " + input.getName()); //$NON-NLS-1$
            }
        }
        super.init(site, input);
        setPartName(input.getName());
        site.setSelectionProvider(selectionProvider);
        commandStack.addCommandStackListener(this);
    }

    public IWorkbook getWorkbook() {
        return ((MindMapEditorInput) getEditorInput()).getWorkbook();
    }

    /**
     * The editor's own tool bar above its pages holds the items of the editor contributions.
     */
    @Override
    public void createPartControl(Composite parent) {
        layoutContainer = new Composite(parent, SWT.NONE);
        layoutContainer.setLayout(new FillLayout());
        Composite composite = new Composite(layoutContainer, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        toolBar.createControl(composite).setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        Composite pageArea = new Composite(composite, SWT.NONE);
        pageArea.setLayout(new FillLayout());
        pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        super.createPartControl(pageArea);
        for (IContributionItem item : EditorContributions.createToolBarItems(this))
            toolBar.add(item);
        toolBar.update(true);
    }

    public ToolBarManager getToolBarManager() {
        return toolBar;
    }

    @Override
    protected void createPages() {
        for (ISheet sheet : getWorkbook().getSheets()) {
            MindMapEditorPage page = new MindMapEditorPage(this, sheet);
            pages.add(page);
            setPageText(addPage(page.createControl(getContainer())), sheet.getTitleText());
        }
        selectionProvider.setDelegate(pages.get(0).getViewer());
        IActionBars actionBars = getEditorSite().getActionBars();
        actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
        actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
        commandStackChanged(commandStack);
    }

    @Override
    protected void pageChange(int newPageIndex) {
        selectionProvider.setDelegate(pages.get(newPageIndex).getViewer());
        super.pageChange(newPageIndex);
    }

    /**
     * Shows the model after each change and updates Undo, Redo and the dirty state.
     */
    public void commandStackChanged(ICommandStack stack) {
        for (MindMapEditorPage page : pages) {
            if (!page.isDisposed())
                page.getViewer().getRootPart().getContents().refresh();
        }
        undoAction.setEnabled(stack.canUndo());
        undoAction.setText("&Undo " + nonNull(stack.getUndoLabel())); //$NON-NLS-1$
        redoAction.setEnabled(stack.canRedo());
        redoAction.setText("&Redo " + nonNull(stack.getRedoLabel())); //$NON-NLS-1$
        firePropertyChange(PROP_DIRTY);
    }

    private static String nonNull(String text) {
        return text == null ? "" : text; //$NON-NLS-1$
    }

    /**
     * Opens the dialog that sets the password the workbook is encrypted with.
     */
    public void openEncryptionDialog() {
        new EncryptionDialog(getSite().getShell(), getWorkbook()).open();
    }

    public ICommandStack getCommandStack() {
        return commandStack;
    }

    public IGraphicalEditorPage getActivePageInstance() {
        int index = getActivePage();
        return index < 0 || index >= pages.size() ? null : pages.get(index);
    }

    public IGraphicalEditorPage[] getPages() {
        return pages.toArray(new IGraphicalEditorPage[pages.size()]);
    }

    int getPageIndex(MindMapEditorPage page) {
        return pages.indexOf(page);
    }

    @Override
    public int getPageCount() {
        return super.getPageCount();
    }

    @Override
    public void setActivePage(int pageIndex) {
        super.setActivePage(pageIndex);
    }

    @Override
    public Object getSelectedPage() {
        return getActivePageInstance();
    }

    @Override
    public boolean isDirty() {
        return commandStack.isDirty();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        IWorkbookRef workbookRef = ((MindMapEditorInput) getEditorInput()).getWorkbookRef();
        if (workbookRef != null) {
            try {
                workbookRef.save(monitor);
                commandStack.markSaved();
            } catch (InvocationTargetException e) {
                ErrorDialog.openError(getSite().getShell(), null, null, new Status(IStatus.ERROR,
                        MindMapUIPlugin.PLUGIN_ID, "Cannot save " + getPartName(), //$NON-NLS-1$
                        e.getTargetException()));
            } catch (InterruptedException e) {
            }
            return;
        }
        String path = ((MindMapEditorInput) getEditorInput()).getPath();
        if (path == null)
            doSaveAs();
        else
            save(path);
    }

    @Override
    public void doSaveAs() {
        FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { "*" + WorkbookFiles.EXTENSION }); //$NON-NLS-1$
        dialog.setOverwrite(true);
        String path = dialog.open();
        if (path != null)
            save(path);
    }

    /**
     * Writes the workbook to the file at the path, which becomes the editor's file.
     */
    public void save(String path) {
        try {
            getWorkbook().save(path);
        } catch (IOException e) {
            ErrorDialog.openError(getSite().getShell(), null, null, new Status(IStatus.ERROR,
                    MindMapUIPlugin.PLUGIN_ID, "Cannot save " + path, e)); //$NON-NLS-1$
            return;
        }
        MindMapEditorInput input = (MindMapEditorInput) getEditorInput();
        input.setPath(path);
        setPartName(input.getName());
        commandStack.markSaved();
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == ICommandStack.class)
            return adapter.cast(commandStack);
        if (adapter == IWorkbook.class)
            return adapter.cast(getWorkbook());
        if (adapter == IEditorLayoutManager.class)
            return adapter.cast(layoutManager);
        if ((adapter == IViewer.class || adapter == IGraphicalViewer.class)
                && getActivePageInstance() != null)
            return adapter.cast(getActivePageInstance().getViewer());
        if (adapter == IMindMap.class && getActivePageInstance() != null)
            return getActivePageInstance().getAdapter(adapter);
        return super.getAdapter(adapter);
    }

    @Override
    public void addPageChangedListener(IPageChangedListener listener) {
        super.addPageChangedListener(listener);
        if (listener instanceof IPageClosedListener)
            pageClosedListeners.add((IPageClosedListener) listener);
    }

    @Override
    public void removePageChangedListener(IPageChangedListener listener) {
        super.removePageChangedListener(listener);
        if (listener instanceof IPageClosedListener)
            pageClosedListeners.remove((IPageClosedListener) listener);
    }

    @Override
    public void dispose() {
        for (MindMapEditorPage page : pages) {
            for (IPageClosedListener listener : pageClosedListeners)
                listener.pageClosed(page);
        }
        commandStack.removeCommandStackListener(this);
        toolBar.dispose();
        super.dispose();
    }

}
