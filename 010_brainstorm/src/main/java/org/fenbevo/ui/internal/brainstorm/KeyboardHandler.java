/*
 * Runs the viewer action bound to the executed command. It takes the graphical viewer stored on
 * the active shell, searches that viewer's action registry for an action whose definition id
 * equals the command id, and runs it if enabled. A marker action first receives the command's
 * marker-id parameter. With no shell, a disposed shell or no viewer stored, nothing happens.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.ui.brainstorm.actions.AddMarkerAction;

public class KeyboardHandler extends AbstractHandler {

    private static final String PARAM_MARKER_ID = "org.fenbevo.ui.mindmap.markerId"; //$NON-NLS-1$

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell activeShell = HandlerUtil.getActiveShell(event);
        if (activeShell == null || activeShell.isDisposed()) {
            return null;
        }
        Object dataRowViewer = activeShell
                .getData("org.fenbevo.ui.brainstorm.BrainstormViewer");
        if (!(dataRowViewer instanceof IGraphicalViewer)) {
            return null;
        }
        IGraphicalViewer gViewer = (IGraphicalViewer) dataRowViewer;
        IActionRegistry actionReg = (IActionRegistry) gViewer
                .getAdapter(IActionRegistry.class);
        Collection<IAction> actionsRegisted = actionReg.getActions();
        String commandId = event.getCommand().getId();
        for (IAction action : actionsRegisted) {
            if (!commandId.equals(action.getActionDefinitionId()))
                continue;
            if (action instanceof AddMarkerAction) {
                String markerId = event.getParameter(PARAM_MARKER_ID);
                // Without the parameter, the action keeps whatever marker id it already holds.
                if (markerId != null) {
                    ((AddMarkerAction) action).setMarkerId(markerId);
                }
            }
            if (action.isEnabled()) {
                action.run();
            }
            // Only the first matching action is considered, even when it is disabled.
            break;
        }
        return null;
    }

}
