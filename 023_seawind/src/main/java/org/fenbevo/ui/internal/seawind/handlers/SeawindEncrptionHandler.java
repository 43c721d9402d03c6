/*
 * Handles the encryption command by showing an information dialog on the active shell with a fixed
 * title and message. No encryption or other change of state happens here, and the handler returns
 * null as its result.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.seawind.SeawindMessages;

public class SeawindEncrptionHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        Shell shell = HandlerUtil.getActiveShell(event);

        MessageDialog.openInformation(shell,
                SeawindMessages.EncrptionWarningDialog_title,
                SeawindMessages.EncryptWithPasswordDialog_message);

        return null;
    }

}
