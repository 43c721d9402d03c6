/*
 * Runs the brainstorm viewer action whose action definition id equals the executed command's id.
 * The viewer comes from the active shell's data under a fixed key, and its action registry
 * supplies the candidate actions. A marker-adding action first receives the command's marker id
 * parameter, when one is given.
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

    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        if (shell == null || shell.isDisposed())
            return null;

        // Stops quietly when the shell holds no viewer under this key, so the command does nothing
        // outside a brainstorm shell.
        Object vObj = shell.getData("org.fenbevo.ui.brainstorm.BrainstormViewer"); //$NON-NLS-1$
        if (!(vObj instanceof IGraphicalViewer))
            return null;

        IGraphicalViewer viewer = (IGraphicalViewer) vObj;

        IActionRegistry reg = (IActionRegistry) viewer
                .getAdapter(IActionRegistry.class);
        Collection<IAction> actions = reg.getActions();

        String cmdId = event.getCommand().getId();
        for (IAction action : actions) {
            // Definition ids are set by KeyboardListenerService.activateHandler, so only actions
            // registered there can match here.
            if (cmdId.equals(action.getActionDefinitionId())) {
                if (action instanceof AddMarkerAction) {
                    String markerId = event.getParameter(PARAM_MARKER_ID);
                    // Without the parameter the action keeps whatever marker id it was last given.
                    if (markerId != null) {
                        ((AddMarkerAction) action).setMarkerId(markerId);
                    }
                }
                action.run();
                // Only the first matching action runs.
                break;
            }
        }
        return null;
    }

}
