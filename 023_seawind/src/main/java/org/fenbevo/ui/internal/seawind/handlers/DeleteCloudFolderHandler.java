/*
 * Command handler that deletes the cloud folders in the current selection once the user confirms.
 * execute keeps only SeawindFolder elements and does nothing when none remain or the selection is
 * not structured. deleteCloudFolder builds the confirmation text and removes each folder through
 * the plugin's library.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;

public class DeleteCloudFolderHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (selection instanceof IStructuredSelection) {
            List<SeawindFolder> folders = new ArrayList<SeawindFolder>();
            // Elements of other types in a mixed selection are skipped without notice.
            for (Object element : ((IStructuredSelection) selection).toList()) {
                if (element instanceof SeawindFolder) {
                    folders.add((SeawindFolder) element);
                }
            }
            if (!folders.isEmpty()) {
                deleteCloudFolder(folders, shell);
            }
        }
        return null;
    }

    private void deleteCloudFolder(List<SeawindFolder> folders, Shell shell) {
        String title = SeawindMessages.DeleteCloudFolderHandler_Dialog_Title;
        String message = null;
        // More than one folder gets a fixed batch message; a single folder has its title bound
        // into the one-folder message.
        if (folders.size() > 1)
            message = SeawindMessages.DeleteCloudFolderHandler_Delete_Batch_Message;
        else
            message = NLS.bind(
                    SeawindMessages.DeleteCloudFolderHandler_Delete_One_Message,
                    folders.get(0).getTitle());
        // Delete is button index 0 and the default; open returns the pressed button's index, and
        // since Window.OK is 0, only Delete lets removal go on, while Cancel (index 1) or closing
        // the dialog returns with nothing removed.
        MessageDialog confirmDialog = new MessageDialog(shell, title, null,
                message, MessageDialog.CONFIRM,
                new String[] {
                        SeawindMessages.DeleteCloudFolderHandler_Button_Delete,
                        IDialogConstants.CANCEL_LABEL },
                0);
        if (confirmDialog.open() != Window.OK)
            return;
        // Each folder is removed by its own library call, in selection order.
        for (SeawindFolder folder : folders) {
            SeawindUIPlugin.getSeawindLibrary().removeFolder(folder);
        }
    }

}
