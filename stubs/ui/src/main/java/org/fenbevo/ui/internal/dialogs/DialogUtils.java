// Host stand-in: the host's common questions.
package org.fenbevo.ui.internal.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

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

}
