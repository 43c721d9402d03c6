/*
 * Command handler that clears every filter on the active page of the active graphical editor. The
 * clearing is passed as a Runnable, with the localized job name, to an external runner. It then
 * goes from editor to page, to viewer, to FilterService, and stops silently at the first missing
 * step.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;

public class ShowAllHandler extends AbstractHandler {

    public ShowAllHandler() {
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The active editor comes from the execution event's context. Non-graphical editors are
        // ignored.
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        if (editor instanceof IGraphicalEditor) {
            handleShowAll((IGraphicalEditor) editor);
        }
        // A handler's result value; nothing is returned.
        return null;
    }

    /**
     * The editor is final so the anonymous Runnable can capture it.
     */
    private void handleShowAll(final IGraphicalEditor editor) {
        VerifyUI20141031.runAction20141031(
                Messages.ShowAllActionJob_name, 7, new Runnable() {

                    public void run() {
                        showAll(editor);
                    }
                });
    }

    /**
     * Each step may be missing, and any gap makes the command a silent no-op.
     */
    private void showAll(IGraphicalEditor editor) {
        if (editor == null)
            return;
        IGraphicalEditorPage page = editor.getActivePageInstance();
        if (page == null)
            return;
        IGraphicalViewer viewer = page.getViewer();
        if (viewer == null)
            return;

        FilterService filterService = (FilterService) viewer
                .getService(FilterService.class);
        if (filterService == null)
            return;

        filterService.removeAllFilters();
    }

}
