/*
 * Holds the map shot's localized strings, which are read from the messages bundle into the static
 * fields when the class loads.
 */
package org.fenbevo.ui.internal.mapshot;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.mapshot.messages"; //$NON-NLS-1$

    public static String MapShotAction_name;

    public static String MapShot_Cancel;
    public static String MapShot_Save;
    public static String MapShot_Copy;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
