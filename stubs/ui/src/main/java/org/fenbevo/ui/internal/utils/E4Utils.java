// Host stand-in: the host's helpers for the e4 model parts of a workbench window.
package org.fenbevo.ui.internal.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.ui.util.Logger;

public class E4Utils {

    public static final String PARAMETER_PART_ID = "org.fenbevo.ui.partId"; //$NON-NLS-1$

    public static final String PARAMETER_PAGE_ID = "org.fenbevo.ui.pageId"; //$NON-NLS-1$

    public static final String PARAMETER_STACK_ID = "org.fenbevo.ui.stackId"; //$NON-NLS-1$

    private E4Utils() {
    }

    /**
     * Executes the command (e.g. org.fenbevo.ui.command.showModelPart) in the window with the
     * part, page and stack ids as its parameters; null ids are left out. A failure is logged.
     */
    public static void showPart(String commandId, IWorkbenchWindow window, String partId,
            String pageId, String stackId) {
        if (window == null)
            return;
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (partId != null)
            parameters.put(PARAMETER_PART_ID, partId);
        if (pageId != null)
            parameters.put(PARAMETER_PAGE_ID, pageId);
        if (stackId != null)
            parameters.put(PARAMETER_STACK_ID, stackId);
        ICommandService commandService = window.getService(ICommandService.class);
        IHandlerService handlerService = window.getService(IHandlerService.class);
        ParameterizedCommand command = ParameterizedCommand.generateCommand(
                commandService.getCommand(commandId), parameters);
        if (command == null) {
            Logger.log(null, "Cannot show part " + partId + ": unknown parameters of " //$NON-NLS-1$ //$NON-NLS-2$
                    + commandId);
            return;
        }
        try {
            handlerService.executeCommand(command, null);
        } catch (Exception e) {
            Logger.log(e, "Cannot show part " + partId); //$NON-NLS-1$
        }
    }

    /**
     * @return the part of the id in the window's model, or <code>null</code>
     */
    public static MPart findPart(IWorkbenchWindow window, String partId) {
        if (window == null || partId == null)
            return null;
        MWindow mWindow = window.getService(MWindow.class);
        EModelService modelService = window.getService(EModelService.class);
        if (mWindow == null || modelService == null)
            return null;
        List<MPart> parts = modelService.findElements(mWindow, partId, MPart.class);
        return parts.isEmpty() ? null : parts.get(0);
    }

}
