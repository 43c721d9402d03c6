/*
 * Holds the gallery UI's translated strings; the static block has NLS fill each public static
 * field from the messages bundle, matching field names to keys, when the class is first used.
 */
package org.fenbevo.ui.internal.gallery;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.gallery.messages"; //$NON-NLS-1$
    public static String ClipArtPopover_ClipArt_name;
    public static String ClipArtPopover_MoreClipArt_label;
    public static String ClipArtPopover_ManageClipArt_label;
    public static String ClipArtDialog_Button;
    public static String GalleryView_UserClipArt_Text;
    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
