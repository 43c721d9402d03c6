/*
 * Message strings of the share dialog. When the class is first used, NLS fills each public static
 * field from the properties bundle named by BUNDLE_NAME, matching each key to a field name, so a
 * field renamed without its key gets no text from the bundle.
 */
package org.fenbevo.internal.share.dialogs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.internal.share.dialogs.messages"; //$NON-NLS-1$

    public static String ShareToDialog_previewImage_label;
    public static String ShareToDialog_dialog_title;
    public static String ShareToDialog_description_text;
    public static String ShareToDialog_languageChannel_text;
    public static String ShareToDialog_uploading_button_text;
    public static String ShareToDialog_close_button_text;
    public static String ShareToDialog_link_text;
    public static String ShareToDialog_embedCode_text;
    public static String ShareToDialog_copyToClipboard_title;
    public static String ShareToDialog_copyLink_text;
    public static String ShareToDialog_copyCode_text;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, since the class holds only the static strings.
     */
    private Messages() {
    }

}
