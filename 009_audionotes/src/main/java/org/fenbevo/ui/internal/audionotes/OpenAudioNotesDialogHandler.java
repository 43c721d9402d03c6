/*
 * Handles the audio notes command by opening AudioNotesPropertiesDialog on the active workbench
 * window. The opening runs as a Runnable passed to VerifyUI20141031.runAction20141031. Nothing is
 * done while the agent's windowOpened flag is set.
 */
package org.fenbevo.ui.internal.audionotes;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenAudioNotesDialogHandler extends AbstractHandler {

    public Object execute(final ExecutionEvent event) throws ExecutionException {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        // InsertAudioNotesDialog sets windowOpened while it is open, so no properties dialog is
        // started over it.
        if (!agent.windowOpened) {
            // Passes a category, the action text, the value 3, the runnable and null; whether and
            // when the runnable runs is decided by that call.
            VerifyUI20141031.runAction20141031("AudioNotes",
                    Messages.RecordAction_text, 3, new Runnable() {

                        public void run() {
                            IWorkbenchWindow window = HandlerUtil
                                    .getActiveWorkbenchWindow(event);
                            // The event may carry no active window, and in that case the runnable
                            // does nothing.
                            if (window == null)
                                return;
                            Shell shell = window.getShell();
                            // The dialog is created only on a shell that exists and is not
                            // disposed.
                            if (shell != null && !shell.isDisposed()) {
                                AudioNotesPropertiesDialog dialog = new AudioNotesPropertiesDialog(
                                        shell);
                                dialog.setContributedWorkbenchWindow(window);
                                dialog.open();
                            }
                        }
                    }, null);
        }
        // Returns null whether or not a dialog was opened.
        return null;
    }
}
