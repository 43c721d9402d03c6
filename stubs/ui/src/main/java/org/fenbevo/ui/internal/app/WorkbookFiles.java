// Host stand-in: opens a new or saved workbook in the mind-map editor.
package org.fenbevo.ui.internal.app;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.fenbevo.core.Core;
import org.fenbevo.core.CoreException;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.editor.MindMapEditorInput;

public class WorkbookFiles {

    public static final String EDITOR_ID = "org.fenbevo.ui.MindMapEditor"; //$NON-NLS-1$

    public static final String EXTENSION = ".fnb"; //$NON-NLS-1$

    private WorkbookFiles() {
    }

    /**
     * @return a new workbook of one sheet with its central topic
     */
    public static IWorkbook newWorkbook() {
        IWorkbook workbook = Core.getWorkbookBuilder().createWorkbook();
        ISheet sheet = workbook.getSheets().get(0);
        sheet.setTitleText("Sheet 1"); //$NON-NLS-1$
        sheet.getRootTopic().setTitleText("Central Topic"); //$NON-NLS-1$
        return workbook;
    }

    /**
     * Reads the workbook file, asking for the password of an encrypted one.
     * 
     * @return the workbook, or <code>null</code> when no password was given
     */
    private static IWorkbook load(IWorkbenchWindow window, String path) throws Exception {
        try {
            return Core.getWorkbookBuilder().loadFromPath(path);
        } catch (CoreException e) {
            if (e.getType() != CoreException.WRONG_PASSWORD)
                throw e;
        }
        InputDialog dialog = new InputDialog(window.getShell(), "Encrypted Workbook", //$NON-NLS-1$
                "Password of " + path + ":", "", null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            @Override
            protected int getInputTextStyle() {
                return super.getInputTextStyle() | SWT.PASSWORD;
            }
        };
        if (dialog.open() != Window.OK)
            return null;
        return Core.getWorkbookBuilder().loadFromPath(path, dialog.getValue());
    }

    /**
     * Opens the workbook file at the path, or a new workbook when the path is <code>null</code>.
     * 
     * @return the editor, or <code>null</code> when the file could not be opened
     */
    public static IEditorPart open(IWorkbenchWindow window, String path) {
        try {
            IWorkbook workbook = path == null ? newWorkbook() : load(window, path);
            if (workbook == null)
                return null;
            return window.getActivePage().openEditor(new MindMapEditorInput(workbook, path),
                    EDITOR_ID);
        } catch (PartInitException e) {
            ErrorDialog.openError(window.getShell(), null, null, e.getStatus());
        } catch (Exception e) {
            ErrorDialog.openError(window.getShell(), null, null, new Status(IStatus.ERROR,
                    MindMapUIPlugin.PLUGIN_ID, "Cannot open " + path, e)); //$NON-NLS-1$
        }
        return null;
    }

}
