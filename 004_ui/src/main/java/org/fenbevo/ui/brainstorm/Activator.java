/*
 * Manages the bundle's life cycle for the brainstorm UI and offers static helpers used across it.
 * start and stop set and clear a shared static instance, which getDefault and both log methods
 * read, so logging works only between those two calls. The icon-name constants are passed to
 * getImageDescriptor, which looks them up under the bundle's icons folder, while imageFrom takes a
 * full bundle path. toHover maps a plain icon name to its hover variant so callers can swap images
 * on mouse-over.
 */
package org.fenbevo.ui.brainstorm;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "org.fenbevo.ui.brainstorm"; //$NON-NLS-1$

    // The shared instance
    private static Activator plugin;

    /**
     * TIMER and TIMER_D carry a subfolder prefix and the rest are bare file names;
     * getImageDescriptor adds the icons folder in front of each of them.
     */
    public static final String TIMER = "e/timer.gif"; //$NON-NLS-1$
    public static final String TIMER_D = "d/timer.gif"; //$NON-NLS-1$
    public static final String START = "timer-start.png"; //$NON-NLS-1$
    public static final String START_HOVER = "timer-start-hover.png"; //$NON-NLS-1$
    public static final String STOP = "timer-stop.png"; //$NON-NLS-1$
    public static final String STOP_HOVER = "timer-stop-hover.png"; //$NON-NLS-1$
    public static final String RESET = "timer-reset.png"; //$NON-NLS-1$
    public static final String RESET_HOVER = "timer-reset-hover.png"; //$NON-NLS-1$
    public static final String DIDA_RING = "dida-ring.png"; //$NON-NLS-1$
    public static final String DIDA_RING_HOVER = "dida-ring-hover.png"; //$NON-NLS-1$
    public static final String DIDA_MUTER = "dida-muter.png"; //$NON-NLS-1$
    public static final String DIDA_MUTER_HOVER = "dida-muter-hover.png"; //$NON-NLS-1$
    public static final String CLOCK = "timer-set.png"; //$NON-NLS-1$
    public static final String CLOCK_HOVER = "timer-set-hover.png"; //$NON-NLS-1$
    public static final String CLOSE = "timer-close.png"; //$NON-NLS-1$
    public static final String CLOSE_HOVER = "timer-close-hover.png"; //$NON-NLS-1$
    public static final String QUIT = "quit.png"; //$NON-NLS-1$
    public static final String TIMER_SETTINGS = "timer-settings.png"; //$NON-NLS-1$
    public static final String IDEA_FACTORY = "idea-factory.png"; //$NON-NLS-1$
    public static final String DAY_MODE = "day-mode.png"; //$NON-NLS-1$
    public static final String NIGHT_MODE = "night-mode.png"; //$NON-NLS-1$
    public static final String QUIT_HOVER = "quit-hover.png"; //$NON-NLS-1$
    public static final String TIME_SETTINGS_HOVER = "timer-settings-hover.png"; //$NON-NLS-1$
    public static final String IDEA_FACTORY_HOVER = "idea-factory-hover.png"; //$NON-NLS-1$
    public static final String DAY_MODE_HOVER = "day-mode-hover.png"; //$NON-NLS-1$
    public static final String NIGHT_MODE_HOVER = "night-mode-hover.png"; //$NON-NLS-1$
    /**
     * IDEAFACTORY_CLOSE, BASE and the two timer constants have no entry in toHover, so it returns
     * them unchanged.
     */
    public static final String IDEAFACTORY_CLOSE = "idea-factory-close.png"; //$NON-NLS-1$
    public static final String BASE = "base.png"; //$NON-NLS-1$
    /**
     * The constructor
     */
    public Activator() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // The superclass start runs first, so the plug-in is fully set up before getDefault can
        // hand out this instance.
        super.start(context);
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // The shared reference is cleared before the superclass stop, so code that calls
        // getDefault during shutdown gets null rather than a plug-in that is stopping.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static Activator getDefault() {
        // Null before start and after stop.
        return plugin;
    }

    public static ImageDescriptor getImageDescriptor(String name) {
        // Example: getImageDescriptor(BASE) looks up "icons/base.png" in this bundle.
        return imageDescriptorFromPlugin(Activator.PLUGIN_ID, "icons/" + name); //$NON-NLS-1$
    }

    /**
     * Resolves a path inside this bundle, such as "/icons/base.png".
     */
    public static ImageDescriptor imageFrom(String path) {
        // Unlike getImageDescriptor, this uses the path as given and adds no icons prefix.
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /**
     * Compares the name against each constant in turn with equals, and the first match wins. For
     * example, toHover(STOP) gives "timer-stop-hover.png". A hover name passed back in is returned
     * as it is. Null yields null, because each constant's equals returns false for null.
     */
    public static String toHover(String icon) {
        if (Activator.START.equals(icon)) {
            return Activator.START_HOVER;
        }
        if (Activator.STOP.equals(icon)) {
            return Activator.STOP_HOVER;
        }
        if (Activator.RESET.equals(icon)) {
            return Activator.RESET_HOVER;
        }
        if (Activator.DIDA_RING.equals(icon)) {
            return Activator.DIDA_RING_HOVER;
        }
        if (Activator.DIDA_MUTER.equals(icon)) {
            return Activator.DIDA_MUTER_HOVER;
        }
        if (Activator.CLOCK.equals(icon)) {
            return Activator.CLOCK_HOVER;
        }
        if (Activator.QUIT.equals(icon)) {
            return Activator.QUIT_HOVER;
        }
        if (Activator.TIMER_SETTINGS.equals(icon)) {
            return Activator.TIME_SETTINGS_HOVER;
        }
        if (Activator.IDEA_FACTORY.equals(icon)) {
            return Activator.IDEA_FACTORY_HOVER;
        }
        if (Activator.DAY_MODE.equals(icon)) {
            return Activator.DAY_MODE_HOVER;
        }
        if (Activator.NIGHT_MODE.equals(icon)) {
            return Activator.NIGHT_MODE_HOVER;
        }
        if (Activator.CLOSE.equals(icon)) {
            return Activator.CLOSE_HOVER;
        }

        // Icons with no hover variant, and any unknown name, fall through unchanged, so callers
        // can always use the result as an icon name.
        return icon;
    }

    /**
     * code becomes the Status severity, such as IStatus.WARNING. The plug-in must already be
     * started, because the log comes from getDefault().
     */
    public static void log(int code, String message) {
        getDefault().getLog()
                .log(new Status(code, PLUGIN_ID, message));
    }

    /**
     * Always logs at ERROR severity, with the throwable attached so its stack trace is kept.
     */
    public static void log(Throwable e, String message) {
        getDefault().getLog()
                .log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }
}
