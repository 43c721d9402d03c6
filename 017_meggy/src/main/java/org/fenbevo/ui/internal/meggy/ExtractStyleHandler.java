/*
 * Runs the style-extraction action for the editor that contributed the command: a Runnable that
 * records a "Style"/"ExtractStyle" usage event and calls StyleExtractor on that editor is passed
 * to runAction20141031 with an id, a label and the number 7.
 */
package org.fenbevo.ui.internal.meggy;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.ui.internal.handlers.MindMapHandlerUtil;

public class ExtractStyleHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        final IEditorPart editor = MindMapHandlerUtil.findContributingEditor(event);
        // If no contributing editor is found, nothing is handed on and the handler returns null.
        if (editor == null)
            return null;

        VerifyUI20141031.runAction20141031("ExtractStyle", //$NON-NLS-1$
                Messages.ExtractStyleAction_name, 7, new Runnable() {
                    public void run() {
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "Style", "ExtractStyle"); //$NON-NLS-1$ //$NON-NLS-2$
                        StyleExtractor.extractStyleFrom(editor);
                    }
                }, null);
        return null;
    }

}
