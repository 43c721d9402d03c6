/*
 * Command handler that starts presentation mode by passing the active shell and the editor that
 * contributed the command to StartPresentationHandler.execute; it always returns null, as
 * AbstractHandler requires for no result.
 */
package org.fenbevo.ui.internal.presentation;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.e4handlers.StartPresentationHandler;
import org.fenbevo.ui.internal.handlers.MindMapHandlerUtil;

public class PresentationModeHandler extends AbstractHandler {
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        IEditorPart sourceEditor = MindMapHandlerUtil
                .findContributingEditor(event);
        StartPresentationHandler.execute(shell, sourceEditor);
        return null;
    }
}
