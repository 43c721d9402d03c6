/*
 * Handles a command that, while the shared audio agent is neither recording nor playing and its
 * windowOpened flag is false, passes a Runnable to VerifyUI20141031.runAction20141031 together
 * with "AudioNotes", the record action text and the number 3. When the Runnable runs, it opens an
 * InsertAudioNotesDialog for the triggering event's workbench window. Every path returns null.
 */
package org.fenbevo.ui.internal.audionotes;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class AudioNotesHandler extends AbstractHandler {
    public Object execute(final ExecutionEvent event)
            throws ExecutionException {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        // The command is ignored while the agent records or plays.
        if (agent.isRecording() || agent.isPlaying())
            return null;
        // windowOpened is read directly as a field on the agent; when it is set, nothing is
        // opened.
        if (!agent.windowOpened) {
            VerifyUI20141031.runAction20141031("AudioNotes",
                    Messages.RecordAction_text,
                                3,
                                new Runnable() {

                                    public void run() {
                                        // The window is resolved inside the Runnable, at whatever
                                        // time runAction20141031 runs it, so both the window and
                                        // its shell are checked before use.
                                        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);

                                        if (window == null) {
                                            return;
                                        }
                                        final Shell shell = window.getShell();
                                        if (shell == null || shell.isDisposed()) {
                                            return;
                                        }

                                        InsertAudioNotesDialog dialog = new InsertAudioNotesDialog(
                                                shell);
                                        // Besides its parent shell, the dialog is told which
                                        // workbench window it serves.
                                        dialog.setContributedWorkbenchWindow(window);
                                        dialog.open();

                                    }
                                    }, null);
            return null;
        }
        return null;
    }

}
