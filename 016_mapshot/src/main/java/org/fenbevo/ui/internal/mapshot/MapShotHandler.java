/*
 * Command handler that starts map shot mode in the editor that contributed the command. The tool
 * switch runs inside a Runnable passed to VerifyUI20141031.runAction20141031, and that Runnable
 * also records a "MapShot" view with the usage data collector. mapShot does nothing unless the
 * editor is an IGraphicalEditor with an active page and an edit domain.
 */
package org.fenbevo.ui.internal.mapshot;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.internal.handlers.MindMapHandlerUtil;

public class MapShotHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Resolved before the Runnable is built; the anonymous class reads it as an effectively
        // final local.
        IEditorPart editor = MindMapHandlerUtil.findContributingEditor(event);
        VerifyUI20141031.runAction20141031(
                "MapShot", //$NON-NLS-1$
                Messages.MapShotAction_name,
                7, new Runnable() {

                    @Override
                    public void run() {
                        mapShot(editor);
                        // Recorded after mapShot returns, so it is tracked even when mapShot
                        // exited early.
                        VerifyUI20141031.getUsageDataCollector().trackView("MapShot"); //$NON-NLS-1$
                    }
                }, null);
        // AbstractHandler result; this command returns no value.
        return null;
    }

    private void mapShot(IEditorPart targetEditor) {
        if (!(targetEditor instanceof IGraphicalEditor))
            return;

        IGraphicalEditorPage page = ((IGraphicalEditor) targetEditor)
                .getActivePageInstance();
        if (page == null)
            return;

        EditDomain editDomain = page.getEditDomain();
        if (editDomain == null)
            return;

        editDomain.setActiveTool("org.fenbevo.ui.tool.mapShot"); //$NON-NLS-1$
    }

}
