/*
 * Editor action that hands VerifyUI20141031.runAction20141031 a task which opens the encryption
 * dialog of the editor last passed to setActiveEditor, when that editor is a MindMapEditor.
 */
package org.fenbevo.ui.internal.meggy;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.ui.internal.editor.MindMapEditor;

@Deprecated
public class SecurityActionDelegate implements IEditorActionDelegate {

    /**
     * Null until setActiveEditor is called, and the task then does nothing.
     */
    private IEditorPart editor;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        this.editor = targetEditor;
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(Messages.SecurityAction_name, 3,
                new Runnable() {
                    public void run() {
                        if (editor == null)
                            return;
                        // Editors of any other type are ignored without feedback.
                        if (editor instanceof MindMapEditor) {
                            ((MindMapEditor) editor).openEncryptionDialog();

                        }
                    }
                });
    }

    /**
     * The selection is not used; the action depends only on the active editor.
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
