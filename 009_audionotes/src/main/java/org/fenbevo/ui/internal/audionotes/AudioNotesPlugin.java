package org.fenbevo.ui.internal.audionotes;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the audio notes plug-in. It holds the one agent that records and plays the
 * notes of every workbook.
 */
public class AudioNotesPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.ui.audionotes"; //$NON-NLS-1$

    private static AudioNotesPlugin plugin;

    private AudioNotesAgent agent;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    /**
     * Stops what the agent still records or plays.
     */
    public void stop(BundleContext context) throws Exception {
        if (agent != null)
            agent.stop();
        plugin = null;
        super.stop(context);
    }

    public static AudioNotesPlugin getDefault() {
        return plugin;
    }

    public synchronized AudioNotesAgent getAgent() {
        if (agent == null)
            agent = new AudioNotesAgent();
        return agent;
    }

    public static void log(Throwable e, String message) {
        plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

    /**
     * Paths are taken from the bundle's root, with or without a leading slash.
     */
    public static ImageDescriptor imageFrom(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

}
