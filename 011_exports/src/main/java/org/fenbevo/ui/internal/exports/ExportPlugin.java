package org.fenbevo.ui.internal.exports;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ExportPlugin extends AbstractUIPlugin {

    /**
     * The plug-in ID
     */
    public static final String PLUGIN_ID = "org.fenbevo.ui.export"; //$NON-NLS-1$

    // The shared instance
    private static ExportPlugin plugin;

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start succeeds, so getDefault never returns a half-started plug-in.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault is null during and after shutdown.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static ExportPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the dialog settings section with the given name, creating it
     * if it does not exist yet, or the root settings if the name is null.
     */
    public static IDialogSettings getDialogSettings(String section) {
        // getDefault is null before start and after stop, so this method and log throw
        // NullPointerException then.
        IDialogSettings settings = getDefault().getDialogSettings();
        if (section == null)
            return settings;

        IDialogSettings sectionSettings = settings.getSection(section);
        if (sectionSettings == null) {
            // New sections are added to the plug-in's own settings, so whatever a wizard stores
            // here is saved along with them.
            sectionSettings = settings.addNewSection(section);
        }
        return sectionSettings;
    }

    public static void log(Throwable e, String message) {
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

}
