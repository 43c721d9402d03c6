// Host stand-in: the texts of the host's wizards.
package org.fenbevo.ui.internal.wizards;

public class WizardMessages {

    public static String ExportPage_FindFileFail_title = "Export"; //$NON-NLS-1$

    public static String ExportPage_FindFileFail_message = "The folder does not exist or the file name is not valid."; //$NON-NLS-1$

    public static String Export_UncompatibleFormat_title = "Export"; //$NON-NLS-1$

    public static String Export_UncompatibleFormat_message = "The file name ''{0}'' does not end as a {1} file does. Export anyway?"; //$NON-NLS-1$

    public static String Export_FailedWhenExport = "Failed to export to {0}."; //$NON-NLS-1$

    private WizardMessages() {
    }

}
