/*
 * Plug-in activator that keeps the running instance in a static field from start until stop.
 * getDefault returns it while the bundle is active and null before start or after stop.
 */
package org.fenbevo.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the pro tools plug-in (org.fenbevo.meggy).
 */
public class MeggyPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.meggy"; //$NON-NLS-1$

    private static MeggyPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static MeggyPlugin getDefault() {
        return plugin;
    }

}
