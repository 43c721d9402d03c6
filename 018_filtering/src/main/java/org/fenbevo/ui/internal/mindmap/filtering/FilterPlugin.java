/*
 * Activator of the filtering plug-in that keeps the running instance in a static field between
 * start and stop. It also offers helpers that load icons from the bundle's icons folder and log
 * errors under its id.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the filtering plug-in. Its icons lie in the bundle's icons folder.
 */
public class FilterPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.ui.filtering"; //$NON-NLS-1$

    private static FilterPlugin plugin;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static FilterPlugin getDefault() {
        return plugin;
    }

    public static ImageDescriptor imageFrom(String fileName) {
        // The file name is resolved inside the icons folder; for example, imageFrom("a.gif") reads
        // icons/a.gif from this plug-in.
        return imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + fileName); //$NON-NLS-1$
    }

    /**
     * The greyed form of the icon.
     */
    public static ImageDescriptor imageDisabled(String fileName) {
        return ImageDescriptor.createWithFlags(imageFrom(fileName), SWT.IMAGE_DISABLE);
    }

    public static void log(Throwable e, String message) {
        // This uses getDefault, so it must run while the plug-in is started. The entry is logged
        // at ERROR severity with the message and the throwable.
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

}
