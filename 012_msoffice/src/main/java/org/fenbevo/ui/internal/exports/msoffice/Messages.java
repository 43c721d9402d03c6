/*
 * Localized strings for these pages and jobs. NLS.initializeMessages fills them at class load from
 * the messages bundle, matching each public static String field to the key of the same name, so
 * renaming a field means renaming its key.
 */
package org.fenbevo.ui.internal.exports.msoffice;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.exports.msoffice.messages"; //$NON-NLS-1$

    public static String PPT2007ExportJob_Name;

    public static String PPTExportJob_Name;

    public static String Word2007ExportJob_Name;

    public static String WordExportJob_Name;

    public static String ExportMSOffice_Check_title;

    public static String ExportMSOffice_Unavailable_title;

    public static String ExportMSOffice_Unavailable_description;

    public static String ExportMSOffice_Unavailable_message;

    public static String MSExportWizardPage_SaveScript_text;

    public static String MSExportWizardPage_Browse_text;

    public static String MSExportWizardPage_SelectSaveDirectory_text;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so no instances can be created; the fields are static.
     */
    private Messages() {}
}
