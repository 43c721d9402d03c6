/*
 * Deletes the cloud maps (workbook refs) in the current selection after a confirmation dialog.
 * execute gathers the IWorkbookRef elements, deleteCloudMap shows either a count or a single name
 * in the message, and each confirmed ref is deleted from the library by its URI.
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
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.mindmap.IWorkbookRef;

public class DeleteCloudMapHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (selection instanceof IStructuredSelection) {
            List<IWorkbookRef> workbookRefs = new ArrayList<IWorkbookRef>();
            for (Object element : ((IStructuredSelection) selection).toList()) {
                // Non-workbook elements are dropped; with none left, no dialog appears.
                if (element instanceof IWorkbookRef) {
                    workbookRefs.add((IWorkbookRef) element);
                }
            }
            if (!workbookRefs.isEmpty()) {
                deleteCloudMap(workbookRefs, shell);
            }
        }
        return null;
    }

    private void deleteCloudMap(List<IWorkbookRef> workbookRefs, Shell shell) {
        String title = SeawindMessages.DeleteCloudMapConfirmationDialog_title;
        String message = null;
        // Several maps show their count, so three refs bind the string "3"; a single map shows its
        // name, or the untitled-workbook name when it has none.
        if (workbookRefs.size() > 1)
            message = NLS.bind(
                    SeawindMessages.DeleteCloudMapConfirmationDialog_message_forMultipleMaps,
                    String.valueOf(workbookRefs.size()));
        else
            message = NLS.bind(
                    SeawindMessages.DeleteCloudMapConfirmationDialog_message_forSingleMap,
                    getWorkbookRefName(workbookRefs.get(0)));
        // Button 0 is Delete and the default, and its index equals Window.OK, so only Delete
        // proceeds; Cancel or closing returns without deleting.
        MessageDialog confirmDialog = new MessageDialog(shell, title, null,
                message, MessageDialog.CONFIRM,
                new String[] {
                        SeawindMessages.DeleteCloudMapConfirmationDialog_DeleteButton_text,
                        IDialogConstants.CANCEL_LABEL },
                0);
        if (confirmDialog.open() != Window.OK)
            return;
        // Loops over a copy of the list, so the iteration does not depend on the passed list
        // staying unchanged while refs are deleted.
        for (IWorkbookRef workbookRef : new ArrayList<IWorkbookRef>(
                workbookRefs)) {
            SeawindUIPlugin.getSeawindLibrary()
                    .deleteWorkbookRef(workbookRef.getURI());
        }
    }

    /**
     * Falls back to the localised untitled-workbook name when the ref's name is null.
     */
    private static String getWorkbookRefName(IWorkbookRef workbookRef) {
        String name = workbookRef.getName();
        return name == null
                ? SeawindMessages.SeawindWorkbookRef_UntitledWorkbookName
                : name;
    }

}
