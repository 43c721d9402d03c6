/*
 * Editor action that starts a presentation of the active graphical editor. setActiveEditor keeps
 * the editor and enables the action only for an IGraphicalEditor, and run hands startPresentation
 * to VerifyUI20141031.runAction20141031 along with the action name and 3. One PresentationWindow
 * is created on first use and reused, getting the current editor and an optional one-shot close
 * listener before each open.
 */
package org.fenbevo.ui.internal.presentation;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;

public class ShowPresentationActionDelegate implements IEditorActionDelegate {

    private IGraphicalEditor sourceEditor;

    private PresentationWindow window;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IGraphicalEditor) {
            sourceEditor = (IGraphicalEditor) targetEditor;
        } else {
            sourceEditor = null;
        }

        if (action != null) {
            action.setEnabled(sourceEditor != null);
        }
    }

    /**
     * The plain action entry point has no close listener.
     */
    public void run(IAction action) {
        run(null, null);
    }

    public void run(IAction action, final Runnable closeListener) {
        VerifyUI20141031.runAction20141031(
                PresentationMessages.ShowPresentationAction_name, 3,
                new Runnable() {
                    public void run() {
                        startPresentation(closeListener);
                    }
                });
    }

    private void startPresentation(final Runnable closeListener) {
        if (sourceEditor == null)
            return;

        // The parent shell comes from the editor active on the first run, since the window is
        // reused after that.
        if (window == null) {
            Shell shell = sourceEditor.getSite().getShell();
            window = new PresentationWindow(shell);
        }

        window.setSourceEditor(sourceEditor);
        if (closeListener != null) {
            window.addCloseListener(new Runnable() {
                public void run() {
                    // Removes itself so it fires for this presentation only; handleCloseEvent
                    // iterates over a copy, so removing during notification works.
                    window.removeCloseListener(this);
                    closeListener.run();
                }
            });
        }
        // Blocks until the presentation window closes.
        window.open();
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
