// Host stand-in: the registry of the host's info-item contributors (extension point
// org.fenbevo.ui.infoItemContributors).
package org.fenbevo.ui.internal.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.mindmap.AbstractInfoItemContributor;

/**
 * The contributors of the extension point, each made once, on first use, in the order of the
 * registry.
 */
public class InfoItemContributors {

    public static final String EXTENSION_POINT_ID = "org.fenbevo.ui.infoItemContributors"; //$NON-NLS-1$

    private static List<AbstractInfoItemContributor> contributors = null;

    private InfoItemContributors() {
    }

    /**
     * A contributor whose class cannot be made, or is no AbstractInfoItemContributor, is logged
     * and left out.
     */
    public static synchronized List<AbstractInfoItemContributor> getContributors() {
        if (contributors == null) {
            List<AbstractInfoItemContributor> list = new ArrayList<AbstractInfoItemContributor>();
            for (IConfigurationElement element : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor(EXTENSION_POINT_ID)) {
                if (!"contributor".equals(element.getName())) //$NON-NLS-1$
                    continue;
                try {
                    Object contributor = element.createExecutableExtension("class"); //$NON-NLS-1$
                    if (contributor instanceof AbstractInfoItemContributor)
                        list.add((AbstractInfoItemContributor) contributor);
                    else
                        log("Not an info item contributor: " //$NON-NLS-1$
                                + element.getAttribute("class"), null); //$NON-NLS-1$
                } catch (CoreException e) {
                    log("Cannot make info item contributor " //$NON-NLS-1$
                            + element.getAttribute("id"), e); //$NON-NLS-1$
                }
            }
            contributors = Collections.unmodifiableList(list);
        }
        return contributors;
    }

    private static void log(String message, Throwable e) {
        MindMapUIPlugin.getDefault().getLog().log(new Status(IStatus.ERROR,
                MindMapUIPlugin.PLUGIN_ID, message, e));
    }

}
