/*
 * Loads the localized wizard title and file filter name into the static fields below, once, when
 * the class is first used.
 */
package org.fenbevo.ui.internal.aspose.exports.project;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.aspose.exports.project.messages"; //$NON-NLS-1$

    public static String ProjectExportWizard_windowTitle;

    public static String ProjectExportWizard_FilterName;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Only the static fields are ever read, so no instance is made.
     */
    private Messages() {}
}
