/*
 * Opens a workbook by running a workbench command whose one parameter is the workbook URI.
 * openFile fixes the command id and the parameter id. executeCommand then resolves the active
 * window, its e4 handler and command services, the command and its parameter in turn, and returns
 * without doing anything at the first one that is missing.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import java.net.URI;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;

public class OpenCloudWorkbooksHandler {

    public static void openFile(URI uri) {
        executeCommand("org.fenbevo.ui.command.openWorkbook", //$NON-NLS-1$
                "org.fenbevo.ui.command.openWorkbook.uri", uri); //$NON-NLS-1$
    }

    private static void executeCommand(String commandId, String parameter,
            URI uri) {

        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        // With no active workbench window, the request is dropped silently.
        if (window == null) {
            return;
        }
        EHandlerService handlerService = (EHandlerService) window
                .getService(EHandlerService.class);
        ECommandService commandService = (ECommandService) window
                .getService(ECommandService.class);
        if (handlerService == null || commandService == null) {
            return;
        }

        Command command = commandService.getCommand(commandId);
        if (command == null || !command.isDefined()) {
            return;
        }

        try {
            IParameter param = command.getParameter(parameter);
            if (param == null) {
                return;
            }

            // The URI is passed in its string form as the value of the parameter.
            ParameterizedCommand pc = new ParameterizedCommand(command,
                    new Parameterization[] {
                            new Parameterization(param, uri.toString())
                    });

            // This check comes first, so a command with no handler able to run is skipped instead
            // of executed.
            if (!handlerService.canExecute(pc)) {
                return;
            }

            handlerService.executeHandler(pc);
        } catch (NotDefinedException e) {
            SeawindUIPlugin.log(e,
                    "-->execute openLocalFileHandler or openCloudFileHandler"); //$NON-NLS-1$
        }
    }

}
