// Host stand-in: the host's common questions.
package org.fenbevo.ui.internal.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.ui.internal.app.WorkbookFiles;

public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * @return whether the user lets the existing file at the path be replaced
     */
    public static boolean confirmOverwrite(Shell shell, String path) {
        return MessageDialog.openQuestion(shell, "Confirm Overwrite", //$NON-NLS-1$
                NLS.bind("{0} already exists. Do you want to replace it?", path)); //$NON-NLS-1$
    }

    /**
     * Asks for workbook files (style SWT.SINGLE or SWT.MULTI).
     * 
     * @return the files chosen; empty when cancelled
     */
    public static List<File> openFenbeVoFiles(Shell shell, int style) {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN | style);
        dialog.setFilterExtensions(new String[] { "*" + WorkbookFiles.EXTENSION }); //$NON-NLS-1$
        List<File> files = new ArrayList<File>();
        if (dialog.open() == null)
            return files;
        for (String name : dialog.getFileNames())
            files.add(new File(dialog.getFilterPath(), name));
        return files;
    }

}
