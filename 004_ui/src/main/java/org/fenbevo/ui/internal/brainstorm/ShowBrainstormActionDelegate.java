/*
 * Opens a brainstorm window for the active graphical editor. setActiveEditor keeps the editor only
 * when it is an IGraphicalEditor and enables the action only in that case. run passes its work to
 * VerifyUI20141031.runAction20141031 along with the action's name and 3. That work opens a single
 * window per delegate, first pointing it at whichever editor is current.
 */
package org.fenbevo.ui.internal.brainstorm;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;

@SuppressWarnings("deprecation")
public class ShowBrainstormActionDelegate implements IEditorActionDelegate {

    private IGraphicalEditor sourceEditor;
    private BrainstormWindow window;

    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IGraphicalEditor) {
            sourceEditor = (IGraphicalEditor) targetEditor;
        } else {
            sourceEditor = null;
        }
        action.setEnabled(sourceEditor != null);
    }

    @Override
    public void run(final IAction action) {
        VerifyUI20141031.runAction20141031(BrainstormMessages.ShowBrianstormAction_Name, 3, new Runnable() {

            public void run() {
                // No editor was recorded, so nothing opens.
                if (sourceEditor == null)
                    return;

                // The window is built once, on the first run, with that editor's shell. Later runs
                // reuse it and only swap its source editor.
                if (window == null) {
                    Shell shell = sourceEditor.getSite().getShell();
                    window = new BrainstormWindow(shell);
                }
                window.setSourceEditor(sourceEditor);
                window.open();
            }

        });
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

}
