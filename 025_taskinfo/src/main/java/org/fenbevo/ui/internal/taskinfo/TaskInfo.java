package org.fenbevo.ui.internal.taskinfo;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the task info plug-in. Callers reach its icons through the inherited static
 * imageDescriptorFromPlugin.
 */
public class TaskInfo extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.ui.taskinfo"; //$NON-NLS-1$

    private static TaskInfo plugin;

    public TaskInfo() {
    }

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
    public static TaskInfo getDefault() {
        return plugin;
    }

}
