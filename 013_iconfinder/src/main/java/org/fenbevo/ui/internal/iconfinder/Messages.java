/*
 * Holds the localized strings for the iconfinder UI, loaded by NLS from the messages bundle in
 * this package when the class is first initialized.
 */
package org.fenbevo.ui.internal.iconfinder;

import org.eclipse.osgi.util.NLS;

/**
 * NLS.initializeMessages in the static block assigns each public static String field the bundle
 * value whose key matches the field name, so renaming a field means renaming its key in the bundle
 * too.
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, resolved on the class path relative to this package.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.iconfinder.messages"; //$NON-NLS-1$
    public static String Iconfinder_Categories_label;
    public static String Iconfinder_DownloadIcon_jobName;
    public static String Iconfinder_DownloadIconDetails_jobName;
    public static String Iconfinder_DownloadIconsetDetail_jobName;
    public static String Iconfinder_DownloadIconsInfo_jobName;
    public static String Iconfinder_DownloadIconsInfo_OfIconset_jobName;
    public static String Iconfinder_Icons_With_Count;
    public static String Iconfinder_Iconset_With_Name;
    public static String Iconfinder_LoadingState_label;
    public static String Iconfinder_MoreIcons_label;
    public static String Iconfinder_ProvideIconsCount_label;
    public static String Iconfinder_SearchButton_label;
    public static String Iconfinder_SearchIconsText_message;
    public static String Iconfinder_Styles_label;
    public static String Iconfinder_SupportMessage_label;
    public static String Iconfinder_UnFound_label;
    public static String Iconfinder_ViewAll_ForIconset_label;
    public static String IconfinderModelPage_Px_Label;
    public static String ProPart_Buy_For_LicenseName;
    public static String ProPart_EnterLicense_label;
    public static String ProPart_InfoPage_licenseName_Any;
    public static String ProPart_InfoPage_LicenseName_Pro;
    public static String ProPart_NoValid_description;
    public static String ProPart_VerifyingState_label;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The fields are reached statically, so no instance is ever needed.
     */
    private Messages() {
    }
}
