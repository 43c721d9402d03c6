/*
 * Editor action delegate that switches the active page's edit domain to the map shot tool, the
 * same switch MapShotHandler makes from a command. setActiveEditor keeps the editor only if it is
 * an IGraphicalEditor. run hands doRun to VerifyUI20141031.runAction20141031 as a Runnable, and
 * doRun stops quietly if the editor, page or edit domain is missing.
 */
package org.fenbevo.ui.internal.mapshot;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;

@Deprecated
public class MapShotActionDelegate implements IEditorActionDelegate {

    private IGraphicalEditor editor;

    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IGraphicalEditor) {
            editor = (IGraphicalEditor) targetEditor;
        } else {
            editor = null;
        }
    }

    @Override
    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(null,
                Messages.MapShotAction_name,
                7, new Runnable() {

                    @Override
                    public void run() {
                        MapShotActionDelegate.this.doRun();
                    }
                }, null);
    }

    private void doRun() {
        if (editor == null)
            return;

        IGraphicalEditorPage page = editor.getActivePageInstance();
        if (page == null)
            return;

        EditDomain editDomain = page.getEditDomain();
        if (editDomain == null)
            return;

        // This tool id is also where the create, move and resize tools return when they finish.
        editDomain.setActiveTool("org.fenbevo.ui.tool.mapShot"); //$NON-NLS-1$
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

}
