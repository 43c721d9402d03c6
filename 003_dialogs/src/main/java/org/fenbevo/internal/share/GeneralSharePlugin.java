package org.fenbevo.internal.share;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the share plug-in; it keeps the share preferences and gives its images.
 */
public class GeneralSharePlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.internal.share"; //$NON-NLS-1$

    private static GeneralSharePlugin plugin;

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
    public static GeneralSharePlugin getDefault() {
        return plugin;
    }

    /**
     * The image at the path inside this plug-in, e.g. "loading/0.png".
     */
    public static ImageDescriptor get(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

}
