// Host stand-in: the texts of the host's dialogs.
package org.fenbevo.ui.internal.dialogs;

public class DialogMessages {

    public static String AllFilesFilterName = "All Files"; //$NON-NLS-1$

    public static String Save_title = "Save"; //$NON-NLS-1$

    private DialogMessages() {
    }

}
