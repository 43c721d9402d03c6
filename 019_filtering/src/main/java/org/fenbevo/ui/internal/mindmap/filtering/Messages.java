/*
 * Holds the localized strings for the filtering UI. The static initializer has NLS fill each
 * public static String field from the bundle below.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    /**
     * Base name of the properties bundle that NLS looks up. Its keys must match the field names
     * exactly.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.mindmap.filtering.messages"; //$NON-NLS-1$

    /**
     * Each field gets the value whose key equals the field name. A field with no matching key is
     * left without a proper message.
     */
    public static String NoContent_message;
    public static String Lightness_text;
    public static String Lightness_toolTip;
    public static String ShowAll_text;
    public static String ShowAll_toolTip;
    public static String MarkerFilterSection_title;
    public static String MarkerFilterSection_message;
    public static String LabelFilterSection_title;
    public static String LabelFilterSection_message;

    public static String MiniItem_NoFilter;
    public static String MiniItem_Advanced;
    public static String MiniItem_ShowAll_text;
    public static String MiniItem_AdvancedFilter_text;

    public static String ShowAllActionJob_name;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so that the class is used only through its static fields.
     */
    private Messages() {
    }
}
