/*
 * Moves the workbooks selected in a viewer into a cloud folder the user picks. execute builds a
 * list with one SeawindFile for each SeawindWorkbookRef in the current structured selection.
 * moveCloudMap then opens a MoveToDialog on that list and, on OK, asks the shared Seawind library
 * to move the files to the folder path the dialog returns.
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
import org.fenbevo.seawind.internal.core.SeawindFile;
import org.fenbevo.ui.internal.seawind.SeawindFolderManager;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.internal.seawind.URIUtils;

public class MoveCloudMapHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // Selections that are not structured, and elements of any other type, are ignored, so a
        // mixed selection moves only its workbook references.
        if (selection instanceof IStructuredSelection) {
            List<SeawindFile> files = new ArrayList<SeawindFile>();
            SeawindFolderManager seawindFolderManager = SeawindUIPlugin.getSeawindLibrary()
                    .getSeawindFolderManager();
            for (Object e : ((IStructuredSelection) selection).toList()) {
                if (e instanceof SeawindWorkbookRef) {
                    // The workbook id is parsed out of the reference's URI and then resolved to a
                    // file through the folder manager.
                    String workbookId = URIUtils.getWorkbookIdFromURI(
                            ((SeawindWorkbookRef) e).getURI());
                    SeawindFile file = seawindFolderManager
                            .getSeawindFile(workbookId);
                    files.add(file);
                }
            }
            // When no workbook reference was selected, no dialog is shown at all.
            if (!files.isEmpty()) {
                moveCloudMap(files, shell);
            }
        }
        return null;
    }

    private void moveCloudMap(List<SeawindFile> sources, Shell shell) {
        MoveToDialog dialog = new MoveToDialog(shell, sources);
        // Cancel or closing the window moves nothing. The dialog blocks on open, so getPath is
        // read only after the user has finished choosing.
        if (dialog.open() == Window.OK) {
            String targetFolderPath = dialog.getPath();
            // Each source's parent is compared, so only sources that already live in the target
            // folder are skipped.
            // Each file is moved with its own library call.
            for (SeawindFile source : sources) {
                if (source.getOwnedParent().getPath()
                        .equals(targetFolderPath)) {
                    continue;
                }
                SeawindUIPlugin.getSeawindLibrary().moveFile(source,
                        targetFolderPath);
            }
        }
    }
}
