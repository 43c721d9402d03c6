/*
 * Editor action delegate that opens the filter view on the target editor's workbench page. Any
 * editor is accepted, and a failure to open the view is logged rather than thrown.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;

public class ShowFilterViewAction implements IEditorActionDelegate {

    private IEditorPart editor;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        this.editor = targetEditor;
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

    public void run(IAction action) {
        // Does nothing until an editor has been set.
        if (editor == null)
            return;
        try {
            editor.getSite().getPage()
                    .showView("org.fenbevo.ui.FilterView"); //$NON-NLS-1$
        } catch (PartInitException e) {
            FilterPlugin.log(e,
                    "Failed to show Filter view by 'Advanced Filter' action."); //$NON-NLS-1$
        }
    }

}
