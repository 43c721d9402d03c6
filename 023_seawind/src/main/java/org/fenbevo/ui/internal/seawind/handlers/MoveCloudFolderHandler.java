/*
 * Moves the selected cloud folders to a path the user picks in a MoveToDialog. execute filters the
 * selection to SeawindFolder elements and does nothing when none remain or the selection is not
 * structured. moveCloudFolder passes the folders to the dialog and, on OK, asks the library to
 * move them to the chosen path.
 */
package org.fenbevo.ui.internal.seawind.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;

public class MoveCloudFolderHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (selection instanceof IStructuredSelection) {
            List<SeawindFolder> folders = new ArrayList<SeawindFolder>();
            // Elements of other types are skipped.
            for (Object element : ((IStructuredSelection) selection).toList()) {
                if (element instanceof SeawindFolder) {
                    folders.add((SeawindFolder) element);
                }
            }
            if (!folders.isEmpty()) {
                moveCloudFolder(folders, shell);
            }
        }
        return null;
    }

    private void moveCloudFolder(List<SeawindFolder> sources, Shell shell) {
        // The dialog receives the source folders; its path is read only after it closes with OK.
        MoveToDialog dialog = new MoveToDialog(shell, sources);
        int option = dialog.open();
        // Any other result, such as cancel, leaves every folder where it is.
        if (option == Window.OK) {
            String targetPath = dialog.getPath();
            // Each folder's parent is compared. A folder whose parent already equals the target
            // path is not moved.
            // Each folder is moved separately, in selection order.
            for (SeawindFolder source : sources)
                if (!source.getOwnedParent().getPath().equals(targetPath))
                    SeawindUIPlugin.getSeawindLibrary().moveFolder(source,
                            targetPath);
        }
    }

}
