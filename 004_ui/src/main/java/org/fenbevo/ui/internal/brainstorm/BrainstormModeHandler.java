/*
 * A command handler that opens the brainstorm window for the active graphical editor's current
 * page.
 */
package org.fenbevo.ui.internal.brainstorm;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;

public class BrainstormModeHandler extends AbstractHandler {

    /**
     * Kept across executions, so one window is created and then reopened.
     */
    private BrainstormWindow window;
    private IGraphicalEditor sourceEditor;

    public Object execute(ExecutionEvent event) throws ExecutionException {
        // If the active editor is not a graphical editor, sourceEditor keeps the value from an
        // earlier run, or stays null.
        IEditorPart sourceEditorPart = HandlerUtil.getActiveEditor(event);
        if (sourceEditorPart instanceof IGraphicalEditor) {
            sourceEditor = (IGraphicalEditor) sourceEditorPart;
        }
        // The work is passed as a Runnable to an external runner, together with the action name
        // and the literal 3.
        VerifyUI20141031.runAction20141031(
                BrainstormMessages.ShowBrianstormAction_Name, 3,
                new Runnable() {
                    public void run() {
                        // Stops quietly when there is no editor, no active page or no edit domain.
                        if (sourceEditor == null)
                            return;
                        IGraphicalEditorPage page = sourceEditor
                                .getActivePageInstance();
                        if (page == null)
                            return;
                        EditDomain editDomain = page.getEditDomain();
                        if (editDomain == null)
                            return;
                        // The page is set back to its default tool before the brainstorm window
                        // takes over.
                        editDomain.setActiveTool(editDomain
                                .getDefaultToolType());
                        final Shell shell = sourceEditor.getSite().getShell();
                        if (window == null) {
                            window = new BrainstormWindow(shell);
                        }
                        // The editor is set again on every run, so a reused window follows the
                        // current editor.
                        window.setSourceEditor(sourceEditor);
                        window.open();
                    }
                });
        return null;
    }
}
