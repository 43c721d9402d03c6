package org.fenbevo.ui.internal.gallery;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the clip art gallery plug-in.
 */
public class GalleryPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.ui.gallery"; //$NON-NLS-1$

    private static GalleryPlugin plugin;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Null until the bundle has started and again after it has stopped.
     */
    public static GalleryPlugin getDefault() {
        return plugin;
    }

    /**
     * True when the debug option of the plug-in, e.g. "/debug/downloadpool", is set to true.
     */
    public static boolean getDebugOption(String option) {
        return "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + option)); //$NON-NLS-1$
    }

    public static void log(Throwable e, String message) {
        Platform.getLog(GalleryPlugin.class).log(
                new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

}
