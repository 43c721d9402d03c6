package org.fenbevo.ui.internal.aspose;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * What the Aspose exports share: their dialog settings and the Aspose licence.
 */
public class AsposePlugin {

    private AsposePlugin() {
    }

    /**
     * The section of the plug-in's dialog settings, made when missing.
     */
    public static IDialogSettings getDialogSettings(String section) {
        return DialogSettings.getOrCreateSection(PlatformUI
                .getDialogSettingsProvider(FrameworkUtil.getBundle(AsposePlugin.class))
                .getDialogSettings(), section);
    }

    /**
     * The Aspose licence that this build holds: none, so the exports run unlicensed.
     */
    public static byte[] getAsposeLicense() {
        return new byte[0];
    }

}
