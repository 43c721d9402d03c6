/*
 * Holds the localized strings for the filtering UI. The NLS static block fills each public static
 * field from the properties bundle named by BUNDLE_NAME when the class is loaded, matching each
 * field by name to a key in that bundle. A field without a matching key does not get its text from
 * the bundle.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.mindmap.filtering.messages"; //$NON-NLS-1$

    public static String NoContent_message;

    public static String Lightness_text;
    public static String Lightness_toolTip;
    public static String ShowAll_text;
    public static String ShowAll_toolTip;

    public static String MarkerFilterSection_title;
    public static String MarkerFilterSection_message;
    public static String LabelFilterSection_title;
    public static String LabelFilterSection_message;
    public static String AdvancedFilterDialog_Discription_Label;
    public static String AdvancedFilterDialog_Title;
    public static String AssigneeFilterSection_title;
    public static String AssigneeFilterSection_message;

    public static String MiniFilterItem_Verify_Message;
    public static String MiniItem_NoFilter;
    public static String MiniItem_Advanced;
    public static String MiniItem_ShowAll_text;
    public static String MiniItem_AdvancedFilter_text;

    public static String OpenAvcancedFilterDialogHandler_Title_Tip;

    public static String ShowAllActionJob_name;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Only static fields are used, so the private constructor prevents any instances from being
     * made.
     */
    private Messages() {
    }
}
