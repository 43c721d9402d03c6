// Host stand-in: the activator of the host's mind-map UI plug-in.
package org.fenbevo.ui.internal;

import java.io.File;
import java.net.URI;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.fenbevo.ui.internal.editor.FileWorkbookRef;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.mindmap.IWorkbookRefFactory;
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

    /**
     * @return the object itself when it is of the type, else what it or the adapter manager
     *         adapts it to, or <code>null</code>
     */
    public static <T> T getAdapter(Object object, Class<T> adapter) {
        return Adapters.adapt(object, adapter);
    }

    /**
     * @return the factory of workbook refs: "file" URIs are workbook files, other schemes go to
     *         the factory registered for them at org.fenbevo.ui.workbookRefFactories
     */
    public IWorkbookRefFactory getWorkbookRefFactory() {
        return new IWorkbookRefFactory() {
            public IWorkbookRef createWorkbookRef(URI uri, IMemento state) {
                if ("file".equals(uri.getScheme())) //$NON-NLS-1$
                    return new FileWorkbookRef(new File(uri));
                for (IConfigurationElement element : Platform.getExtensionRegistry()
                        .getConfigurationElementsFor(PLUGIN_ID, "workbookRefFactories")) { //$NON-NLS-1$
                    if (uri.getScheme().equals(element.getAttribute("scheme"))) { //$NON-NLS-1$
                        try {
                            return ((IWorkbookRefFactory) element
                                    .createExecutableExtension("class")) //$NON-NLS-1$
                                            .createWorkbookRef(uri, state);
                        } catch (CoreException e) {
                            getLog().log(e.getStatus());
                        }
                    }
                }
                return null;
            }
        };
    }

}
