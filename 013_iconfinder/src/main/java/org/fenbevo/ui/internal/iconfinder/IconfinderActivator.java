package org.fenbevo.ui.internal.iconfinder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the icon search plug-in. Its state location holds the icon cache.
 */
public class IconfinderActivator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.ui.iconfinder"; //$NON-NLS-1$

    private static IconfinderActivator plugin;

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
    public static IconfinderActivator getDefault() {
        return plugin;
    }

    /**
     * True when the debug option of the plug-in, e.g. "/debug/downloadpool", is set to true.
     */
    public static boolean getDebugOption(String option) {
        return "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + option)); //$NON-NLS-1$
    }

    public static void log(Throwable e, String message) {
        Platform.getLog(IconfinderActivator.class).log(
                new Status(IStatus.ERROR, PLUGIN_ID, message == null ? "" : message, e)); //$NON-NLS-1$
    }

    /**
     * The image at the path in the plug-in, e.g. "/image/ic_search.png".
     */
    public static ImageDescriptor createImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

}
