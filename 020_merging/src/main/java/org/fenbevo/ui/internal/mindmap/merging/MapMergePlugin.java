package org.fenbevo.ui.internal.mindmap.merging;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the map merging plug-in; it keeps the merge dialog's settings.
 */
public class MapMergePlugin extends AbstractUIPlugin {

    private static MapMergePlugin plugin;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static MapMergePlugin getDefault() {
        return plugin;
    }

}
