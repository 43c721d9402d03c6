package org.fenbevo.ui.gantt;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the Gantt plug-in. Callers reach its preference store (viewer mode, column
 * widths) and its dialog settings (print and PDF export) through it.
 */
public class GanttPlugin extends AbstractUIPlugin {

    private static GanttPlugin plugin;

    public GanttPlugin() {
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
    public static GanttPlugin getDefault() {
        return plugin;
    }

}
