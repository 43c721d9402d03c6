/*
 * Holds the localized strings of the resource import and export UI as public static fields.
 * Eclipse's NLS fills them from the bundle named by BUNDLE_NAME when the class is first loaded,
 * matching each field to the key of the same name. Other classes read them directly, as
 * Messages.FenbeVoResourcePage_SelectAll, and never create an instance.
 */
package org.fenbevo.ui.internal.xmindresource;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties file, resolved through this class's class loader, so
     * messages.properties and its locale variants must sit in this package.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.xmindresource.messages"; //$NON-NLS-1$
    /**
     * Each field name must equal its bundle key exactly, including case and underscores; renaming
     * a field without its key leaves the field without its translated text.
     */
    public static String FenbeVoProResourcePage_Update_to_New_Feature;
    public static String FenbeVoProResourcePage_Update_to_Pro;
    public static String FenbeVoProResourcePage_Verifying;
    public static String FenbeVoResourcePage_SelectAll;
    public static String ResourceConfirmPageViewer_Clip_Art;
    public static String ResourceConfirmPageViewer_Marker;
    public static String ResourceConfirmPageViewer_Template;
    public static String ResourceConfirmPageViewer_Theme;
    public static String ResourceExportHandler_Name;
    public static String ResourceExportWizardConfirmPage_description;
    public static String ResourceExportWizardConfirmPage_title;
    public static String ResourceExportWizardSelectionPage_NoClipart_title;
    public static String ResourceExportWizardSelectionPage__NoClipart_Message;
    public static String ResourceExportWizardSelectionPage_NoMarker_title;
    public static String ResourceExportWizardSelectionPage_NoMarker_Message;
    public static String ResourceExportWizardSelectionPage_NoTemplate_title;
    public static String ResourceExportWizardSelectionPage_NoTemplate_Message;
    public static String ResourceExportWizardSelectionPage_NoTheme_title;
    public static String ResourceExportWizardSelectionPage_NoTheme_Message;
    public static String ResourceExportWizard_Dialog_Yes_button;
    public static String ResourceExportWizard_Dialog_No_button;
    public static String ResourceExportWizard_Dialog_PathNotExist_title;
    public static String ResourceExportWizard_Dialog_PathNotExist_description;
    public static String ResourceExportWizard_Dialog_UncompatibleFormat_title;
    public static String ResourceExportWizard_Dialog_UncompatibleFormat_description;
    public static String ResourceExportWizard_Exception_Information_Title;
    public static String ResourceExportWizard_Exception_Informtion_buntton;
    public static String ResourceExportWizard_WholeException_Information_description;
    public static String ResourceExportWizard_windowTitle;
    public static String ResourceImportExportWizardPage_FilterName;
    public static String ResourceImportExportWizardPage_SuggestedName;
    public static String ResourceImportWizard_windowTitle;
    public static String ResourceImportWizardSelectionPage_title;
    public static String ResourceImportWizardSelectionPage_description;
    public static String ResourceImportWizardSelectionPage_FromFile_text;
    public static String ResourceImportWizardSelectionPage_Browse_text;
    public static String ResourceImportWizardSelectionPage_FileDialog_text;
    public static String ResourceImportWizardSelectionPage_Support_Files;
    public static String ResourceImportWizardSelectionPage_Marker_Package;
    public static String ResourceImportWizardSelectionPage_FileNoteExists_message;
    public static String ResourceImportWizardSelectionPage_FileError_description;
    static {
        // Runs once at class load, before any field can be read, and assigns every public static
        // String field declared above from the bundle.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so that the class serves only as a holder of static strings.
     */
    private Messages() {
    }
}
