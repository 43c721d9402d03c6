// Host stand-in: the activator of the host's mind-map UI plug-in.
package org.fenbevo.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MindMapUIPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.ui"; //$NON-NLS-1$

    private static MindMapUIPlugin plugin;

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

    public static MindMapUIPlugin getDefault() {
        return plugin;
    }

}
