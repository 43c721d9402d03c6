/*
 * Lets the user pick a source mind map to merge into a given target map, choosing from mind map
 * pages open in graphical editors across every workbench window. The tree's content provider scans
 * the workbench when it becomes the viewer input. It keeps only editors that have at least one
 * page adapting to IMindMap, showing them as roots with those pages as children. Selection and
 * open events both go through setSourceMapSelection, which stores the chosen map, enables OK only
 * when it differs from the target, and shows a warning when the target itself is picked. Callers
 * read the choice with getSourceMap after open returns.
 */
package org.fenbevo.ui.internal.mindmap.merging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.mindmap.IMindMap;

public class MapChooseDialog extends TitleAreaDialog {

    /**
     * Builds a two-level tree of editors and their mind map pages from the workbench input; the
     * cached lists are filled in inputChanged and only read by the other methods.
     */
    private class OpenedMapContentProvider implements ITreeContentProvider {

        /**
         * Root rows, in the order they were found across windows, pages and editor references.
         */
        private List<IGraphicalEditor> editors = new ArrayList<IGraphicalEditor>();

        /**
         * Every editor in the editors list has an entry here holding a non-empty list; editors
         * without mind map pages get neither.
         */
        private Map<IGraphicalEditor, List<IGraphicalEditorPage>> pages = new HashMap<IGraphicalEditor, List<IGraphicalEditorPage>>();

        /**
         * Pages and unknown elements have no entry, so they get an empty array rather than null.
         */
        public Object[] getChildren(Object parentElement) {
            List<IGraphicalEditorPage> list = pages.get(parentElement);
            return list == null ? new Object[0] : list.toArray();
        }

        /**
         * Editors report the workbench, which is the viewer input, as their parent; pages report
         * their owning editor.
         */
        public Object getParent(Object element) {
            if (element instanceof IGraphicalEditor)
                return ((IGraphicalEditor) element).getSite()
                        .getWorkbenchWindow().getWorkbench();
            if (element instanceof IGraphicalEditorPage)
                return ((IGraphicalEditorPage) element).getParentEditor();
            return null;
        }

        public boolean hasChildren(Object element) {
            if (element instanceof IWorkbench)
                return true;
            if (element instanceof IGraphicalEditor) {
                List<IGraphicalEditorPage> list = pages.get(element);
                return list != null && !list.isEmpty();
            }
            return false;
        }

        /**
         * Ignores the argument and returns the editors cached by the last inputChanged, so the
         * viewer must set its input before asking for elements.
         */
        public Object[] getElements(Object inputElement) {
            return editors.toArray();
        }

        public void dispose() {
            editors.clear();
            pages.clear();
        }

        /**
         * Clears first so that a null or non-workbench input leaves an empty tree instead of stale
         * rows.
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            editors.clear();
            pages.clear();
            if (newInput instanceof IWorkbench) {
                IWorkbench workbench = (IWorkbench) newInput;
                for (IWorkbenchWindow window : workbench
                        .getWorkbenchWindows()) {
                    for (IWorkbenchPage page : window.getPages()) {
                        for (IEditorReference ref : page
                                .getEditorReferences()) {
                            // Passing false does not restore editors that have not been created
                            // yet, so only editors already instantiated are listed.
                            IEditorPart editor = ref.getEditor(false);
                            if (editor instanceof IGraphicalEditor) {
                                add((IGraphicalEditor) editor);
                            }
                        }
                    }
                }
            }
        }

        /**
         * For example, an editor with three pages of which one adapts to IMindMap adds one child;
         * with none it is left out entirely. The page count only sizes the list as an upper bound.
         */
        private void add(IGraphicalEditor editor) {
            List<IGraphicalEditorPage> list = new ArrayList<IGraphicalEditorPage>(
                    editor.getPageCount());
            for (IGraphicalEditorPage page : editor.getPages()) {
                IMindMap sheet = (IMindMap) page.getAdapter(IMindMap.class);
                if (sheet != null) {
                    list.add(page);
                }
            }
            if (!list.isEmpty()) {
                editors.add(editor);
                pages.put(editor, list);
            }
        }

    }

    private static class OpenedMapLabelProvider extends LabelProvider {

        public String getText(Object element) {
            if (element instanceof IGraphicalEditor) {
                return ((IGraphicalEditor) element).getTitle();
            } else if (element instanceof IGraphicalEditorPage) {
                return ((IGraphicalEditorPage) element).getPageTitle();
            }
            return super.getText(element);
        }
    }

    private class OpenedMapSelectionChangedListener implements
            ISelectionChangedListener {

        public void selectionChanged(SelectionChangedEvent event) {
            setSourceMapSelection(event.getSelection());
        }
    }

    /**
     * Double-click or Enter selects the row and closes the dialog, but only when that row is a
     * mind map other than the target.
     */
    private class OpenedMapOpenListener implements IOpenListener {

        public void open(OpenEvent event) {
            setSourceMapSelection(event.getSelection());
            if (hasSourceSheet()) {
                close();
            }
        }
    }

    /**
     * Key of the dialog settings section in which the dialog's bounds are stored.
     */
    private static final String SECTION_NAME = "org.fenbevo.ui.MergeDialog"; //$NON-NLS-1$

    private IWorkbench workbench;

    /**
     * Stays null until a page row is selected; an editor row or an empty selection resets it to
     * null.
     */
    private IMindMap sourceMap;

    private IMindMap targetMap;

    private TreeViewer viewer;

    /**
     * Blocking on open makes open() return only after the dialog closes, so the caller can read
     * getSourceMap right away.
     */
    public MapChooseDialog(Shell parentShell, IWorkbench workbench,
            IMindMap targetMap) {
        super(parentShell);
        this.workbench = workbench;
        this.targetMap = targetMap;
        setBlockOnOpen(true);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
    }

    @Override
    public void create() {
        // Buttons and the title area exist only after super.create, so the title, message and
        // initial OK state are set afterwards.
        super.create();

        setTitle(MergeMessages.MergeDialog_title);
        setTitleImage(null);
        setMessage(MergeMessages.MergeDialog_description);

        // Starts with nothing chosen, which disables OK until a valid page is selected.
        setSourceMapSelection(StructuredSelection.EMPTY);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(MergeMessages.MergeDialog_windowTitle);
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        // Single selection keeps getFirstElement in getMap the only chosen element.
        viewer = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER
                | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(new OpenedMapContentProvider());
        viewer.setLabelProvider(new OpenedMapLabelProvider());
        // Expands every level so that mind map pages are visible without manual expansion.
        viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
        // Setting the input triggers inputChanged, so the content provider must be installed
        // first.
        viewer.setInput(workbench);
        viewer.addSelectionChangedListener(new OpenedMapSelectionChangedListener());
        viewer.addOpenListener(new OpenedMapOpenListener());

        return composite;
    }

    /**
     * Creates the section on first use so that the bounds can be stored under it.
     */
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings ds = MapMergePlugin.getDefault().getDialogSettings();
        IDialogSettings section = ds.getSection(SECTION_NAME);
        if (section == null) {
            section = ds.addNewSection(SECTION_NAME);
        }
        return section;
    }

    public IMindMap getSourceMap() {
        return sourceMap;
    }

    /**
     * Relies on targetMap being non-null as given to the constructor; selecting the target itself
     * counts as no valid source.
     */
    private boolean hasSourceSheet() {
        return sourceMap != null && !targetMap.equals(sourceMap);
    }

    private void setSourceMapSelection(ISelection selection) {
        sourceMap = getMap(selection);
        // The OK button is null until the button bar exists, as when selection events fire during
        // dialog area creation.
        Button button = getButton(IDialogConstants.OK_ID);
        if (button != null) {
            button.setEnabled(hasSourceSheet());
        }
        // Picking the target shows a warning; any other state restores the default description.
        if (sourceMap != null && sourceMap.equals(targetMap)) {
            setMessage(MergeMessages.MergeDialog_SameAsSource_message,
                    IMessageProvider.WARNING);
        } else {
            setMessage(MergeMessages.MergeDialog_description);
        }
    }

    /**
     * Only page rows yield a map; editor rows and other selections return null.
     */
    private IMindMap getMap(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Object element = ss.getFirstElement();
            if (element instanceof IGraphicalEditorPage) {
                return (IMindMap) ((IGraphicalEditorPage) element)
                        .getAdapter(IMindMap.class);
            }
        }
        return null;
    }

}
