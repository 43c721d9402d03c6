/*
 * Keys shared by the export pages: the save-script system property and the dialog-settings path
 * key.
 */
package org.fenbevo.ui.internal.exports.msoffice;

public class MSExportConstants {

    public static final String PROP_DEBUGGING = "org.fenbevo.ui.debug.export.msoffice"; //$NON-NLS-1$

    public static final String SAVE_SCRIPT_PATH = "saveScriptPath"; //$NON-NLS-1$

}
