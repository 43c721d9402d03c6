package org.fenbevo.ui.xmindresource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the resource import and export plug-in.
 */
public class FenbeVoResourcePlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.fenbevo.ui.xmindresource"; //$NON-NLS-1$

    private static FenbeVoResourcePlugin plugin;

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
    public static FenbeVoResourcePlugin getDefault() {
        return plugin;
    }

    /**
     * The section of the plug-in's dialog settings, made when missing.
     */
    public IDialogSettings getDialogSettings(String section) {
        IDialogSettings settings = getDialogSettings().getSection(section);
        return settings != null ? settings : getDialogSettings().addNewSection(section);
    }

    /**
     * The texts of the properties file at the path (without ".properties") in the plug-in; none
     * when it cannot be read.
     */
    public Properties loadNLSProperties(String pathBase) {
        Properties properties = new Properties();
        URL url = getBundle().getEntry(pathBase + ".properties"); //$NON-NLS-1$
        if (url != null) {
            try (InputStream in = url.openStream()) {
                properties.load(in);
            } catch (IOException e) {
                getLog().error("Cannot read " + url, e); //$NON-NLS-1$
            }
        }
        return properties;
    }

    /**
     * The image at the path in the plug-in, e.g. "xmindresource/theme.png".
     */
    public static ImageDescriptor imageFrom(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

}
