/*
 * Holds the localized UI strings for this package. Eclipse NLS fills each public static String
 * field at class load from the bundle named by BUNDLE_NAME, matching each bundle key to the field
 * of the same name.
 */
package org.fenbevo.ui.internal.meggy;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    /**
     * Base name of the properties bundle; it must match the package and file name of the bundle
     * resource.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.meggy.messages"; //$NON-NLS-1$

    public static String Style_name;

    public static String Theme_name;

    public static String DeleteStyleAction_name;

    public static String DeleteThemeAction_name;

    public static String ExtractStyleAction_name;

    public static String ExtractThemeAction_name;

    /**
     * Field names are bundle keys and must match them character for character, this spelling
     * included; renaming only one side breaks the match.
     */
    public static String InsertImageFrowWebAction_name;

    public static String SearchInWebAction_name;

    public static String SearchInWorkbookAction_name;

    public static String SecurityAction_name;
    
    public static String ExtractThemeDialog_title;

    public static String ExtractThemeDialog_message;

    public static String ExtractThemeDialog_ExtractAndApply;

    public static String ExtractThemeDialog_ExtractOnly;

    public static String NewThemeHandler_newTheme_name;

    public static String NewThemeHandler_newThemeAction_name;

    public static String PluginGuardian_PurchaseButton_Text;

    public static String PluginGuardian_SafeWarnningLabel_Text;

    public static String PluginGuardian_Shell_Text;

    public static String UpgradePrefPage_contentType_FenbeVoPlus;

    public static String UpgradePrefPage_contentType_FenbeVoPro;

    public static String UpgradePrefPage_contentType_FenbeVoProSubscription;

    public static String UpgradePrefPage_description_label;

    public static String UpgradePrefPage_hideButton_text;

    public static String UpgradePrefPage_licenseType_activatedAs_label;

    public static String UpgradePrefPage_licenseType_licenseTo_text;

    public static String UpgradePrefPage_upgradeButton_text;

    public static String UpgradePrefPage_Verifying_text;
    
    public static String StyleEditor_title;

    public static String StyleEidtor_add_edit_label;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor keeps the class to its static fields.
     */
    private Messages() {
    }
}
