/*
 * Opens a presentation for the active graphical editor. setActiveEditor tracks that editor and
 * enables the action only when there is one. A run hands the start to
 * VerifyUI20141031.runAction20141031 as a Runnable. The start reuses one PresentationWindow per
 * delegate, points it at the current editor, opens it, and can register a one-shot close callback.
 */
package org.fenbevo.ui.internal.presentation;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;

@Deprecated
public class ShowPresentationActionDelegate implements IEditorActionDelegate {

    private IGraphicalEditor sourceEditor;

    private PresentationWindow window;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IGraphicalEditor)
            this.sourceEditor = (IGraphicalEditor) targetEditor;
        else
            this.sourceEditor = null;
        if (action != null)
            action.setEnabled(this.sourceEditor != null);
    }

    public void run(IAction action) {
        // The plain action entry point passes no close callback.
        run(null, null);
    }

    public void run(IAction action, final Runnable closeListener) {
        VerifyUI20141031.runAction20141031(null,
                PresentationMessages.ShowPresentationAction_name,
                3, new Runnable() {

                    public void run() {

                        startPresentation(closeListener);

                    }

                }, null);

    }

    private void startPresentation(final Runnable closeListener) {
        // Without a tracked graphical editor, the run does nothing.
        if (this.sourceEditor == null)
            return;

        // The window is created only once, with the shell of the editor active at that time, and
        // later runs reuse it, updating only its source editor.
        if (this.window == null) {
            Shell shell = this.sourceEditor.getSite().getShell();
            this.window = new PresentationWindow(shell);
        }
        window.setSourceEditor(this.sourceEditor);
        if (closeListener != null) {
            // The wrapper removes itself before running the callback, so each callback fires on
            // one close only.
            window.addCloseListener(new Runnable() {
                public void run() {
                    window.removeCloseListener(this);
                    closeListener.run();
                }
            });
        }
        window.open();
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }
}
