/*
 * Opens the encryption dialog of the active mind map editor. Only when the active part is a
 * MindMapEditor is a Runnable passed to runAction20141031 with the number 3. That Runnable records
 * a "Workbook"/"EncryptFile" usage event and calls openEncryptionDialog on the captured part.
 */
package org.fenbevo.ui.internal.meggy;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.editor.MindMapEditor;

public class SecurityHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        final IWorkbenchPart part = HandlerUtil.getActivePart(event);
        // Any other active part, or none, makes the handler return null without doing anything.
        if (!(part instanceof MindMapEditor))
            return null;

        VerifyUI20141031.runAction20141031("FileEncryption", //$NON-NLS-1$
                Messages.SecurityAction_name,
                3,
                new Runnable() {
                    public void run() {
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "Workbook", "EncryptFile"); //$NON-NLS-1$ //$NON-NLS-2$
                        ((MindMapEditor) part).openEncryptionDialog();
                    }
                }, null);

        return null;
    }
}
