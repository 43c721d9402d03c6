/*
 * Holds the presentation exports' localized strings; the static block below fills each public
 * String field from the bundle entry of the same name.
 */
package org.fenbevo.ui.internal.aspose.exports;

import org.eclipse.osgi.util.NLS;

public class ExportMessages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.aspose.exports.messages"; //$NON-NLS-1$

    public static String PPTPage_Title;
    public static String PPTPage_Description;
    public static String PPTPage_FilterName;
    public static String PPT2007Page_FilterName;
    public static String PPTWizard_WindowTitle;
    public static String PPTExportJob_Name;
    public static String PPTWizard_FormatName;
    public static String PPT2007Wizard_FormatName;

    static {
        // Runs once when the class loads, before any field is read.
        NLS.initializeMessages(BUNDLE_NAME, ExportMessages.class);
    }

    private ExportMessages() {
    }

}
