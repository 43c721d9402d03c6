/*
 * Handles its command by passing the workbench window that was active for the event to
 * AudioNotesDialog. The command has no result, so null is returned.
 */
package org.fenbevo.ui.internal.audionotes;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Shows the audio notes panel of the event's window.
 */
public class AudioNotesDialogHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        AudioNotesDialog.showAudioNotesDialog(
                HandlerUtil.getActiveWorkbenchWindow(event));
        return null;
    }

}
