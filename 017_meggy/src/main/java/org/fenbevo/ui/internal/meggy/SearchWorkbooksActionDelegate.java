/*
 * Opens the workbook search view on the page of the most recently set editor. setActiveEditor
 * stores the editor that run later uses. With no editor or no page, nothing happens. updateAction
 * is called from each entry point, but its body is empty.
 */
package org.fenbevo.ui.internal.meggy;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

@Deprecated
public class SearchWorkbooksActionDelegate implements IEditorActionDelegate {

    private static final String searchView_Id = "org.fenbevo.ui.SearchWorkbooksView"; //$NON-NLS-1$

    private IEditorPart editor;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        updateAction(action);
        this.editor = targetEditor;
    }

    public void run(IAction action) {
        updateAction(action);
        search();
    }

    private void search() {
        if (this.editor == null) {
            return;
        }
        final IWorkbenchPage page = this.editor.getSite().getPage();
        if (page == null) {
            return;
        }

        // showView can throw PartInitException; SafeRunner handles it instead of letting it reach
        // the caller.
        SafeRunner.run(new SafeRunnable() {
            @Override
            public void run() throws Exception {
                page.showView(searchView_Id);
            }

        });

    }

    public void selectionChanged(IAction action, ISelection selection) {
        updateAction(action);
    }

    private void updateAction(IAction action) {
    }

}
