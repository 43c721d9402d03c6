/*
 * Editor action delegate that clears every filter on the active page of a graphical editor.
 * setActiveEditor keeps the target only when it is a graphical editor. run passes the clearing, as
 * a Runnable, to an external runner together with the localized job name. doRun goes from editor
 * to active page, to viewer, to FilterService, and stops silently at the first one that is
 * missing.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;

public class ShowAllActionDelegate implements IEditorActionDelegate {

    private IGraphicalEditor editor;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IGraphicalEditor) {
            this.editor = (IGraphicalEditor) targetEditor;
        } else {
            this.editor = null;
        }
    }

    /**
     * The action does not depend on the selection, so this is left empty.
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(
                Messages.ShowAllActionJob_name, 7, new Runnable() {

                    public void run() {
                        doRun();
                    }
                });
    }

    /**
     * Each step can be null, for example with no editor or a page without a viewer, and any of
     * them ends the run with no effect.
     */
    private void doRun() {
        if (editor == null)
            return;
        IGraphicalEditorPage page = editor.getActivePageInstance();
        if (page == null)
            return;
        IGraphicalViewer viewer = page.getViewer();
        if (viewer == null)
            return;

        FilterService filterService = (FilterService) viewer
                .getService(FilterService.class);
        if (filterService == null)
            return;

        filterService.removeAllFilters();
    }

}
