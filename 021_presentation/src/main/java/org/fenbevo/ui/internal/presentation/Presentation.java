/*
 * Activator of the presentation plug-in: start and stop set and clear the shared instance that
 * getDefault returns, and the static helpers log errors and load images under the plug-in's id.
 */
package org.fenbevo.ui.internal.presentation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the presentation plug-in.
 */
public class Presentation extends AbstractUIPlugin {

    /**
     * Names the bundle for both logged statuses and image lookups.
     */
    public static final String PLUGIN_ID = "org.fenbevo.ui.presentation"; //$NON-NLS-1$

    private static Presentation plugin;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static Presentation getDefault() {
        return plugin;
    }

    public static void log(Throwable e, String message) {
        // Goes through the shared instance, so it works only between start and stop.
        plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

    /**
     * Paths are taken from the bundle's root, with or without a leading slash.
     */
    public static ImageDescriptor imageFrom(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

}
