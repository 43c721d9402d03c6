/*
 * Supplies the localized strings for the export wizards and their pages. When the class loads, the
 * static initializer has NLS fill each public static String field from the properties bundle named
 * by BUNDLE_NAME, matching each bundle key to the field of the same name.
 */
package org.fenbevo.ui.internal.exports;

import org.eclipse.osgi.util.NLS;

public class ExportMessages extends NLS {

    /**
     * Base name of the properties bundle that NLS resolves on the classpath. Its keys must match
     * the field names below exactly.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.exports.messages"; //$NON-NLS-1$

    /**
     * Each field is assigned by NLS during class initialization. If a field is renamed without
     * renaming its bundle key, that field no longer receives its translated text.
     */
    public static String MindManagerWizard_windowTitle;
    public static String MindManagerWizard_FormatName;
    public static String MindManagerPage_title;
    public static String MindManagerPage_description;
    public static String MindManagerPage_FilterName;
    public static String MindManagerExportJob_Name;
    public static String VerifyPage_Title;
    public static String PPTPage_title;
    public static String PPTPage_description;
    public static String PPTPage_FilterName;
    public static String PPTWizard_windowTitle;
    public static String PPTWizard_FormatName;
    public static String PPT2007Page_title;
    public static String PPT2007Page_description;
    public static String PPT2007Page_FilterName;
    public static String PPT2007Wizard_windowTitle;
    public static String PPT2007Wizard_FormatName;
    public static String WordPage_title;
    public static String WordPage_description;
    public static String WordPage_FilterName;
    public static String WordWizard_windowTitle;
    public static String WordWizard_FormatName;
    public static String Word2007Page_title;
    public static String Word2007Page_description;
    public static String Word2007Page_FilterName;
    public static String Word2007Wizard_windowTitle;
    public static String Word2007Wizard_FormatName;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, ExportMessages.class);
    }

    /**
     * The class is used only through its static fields, so it is never instantiated.
     */
    private ExportMessages() {
    }

}
