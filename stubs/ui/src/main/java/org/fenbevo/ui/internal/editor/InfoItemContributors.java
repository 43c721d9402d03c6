// Host stand-in: the registry of the host's info-item contributors (extension point
// org.fenbevo.ui.infoItemContributors).
package org.fenbevo.ui.internal.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.fenbevo.ui.mindmap.AbstractInfoItemContributor;
import org.fenbevo.ui.util.Logger;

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
                        Logger.log(null, "Not an info item contributor: " //$NON-NLS-1$
                                + element.getAttribute("class")); //$NON-NLS-1$
                } catch (CoreException e) {
                    Logger.log(e, "Cannot make info item contributor " //$NON-NLS-1$
                            + element.getAttribute("id")); //$NON-NLS-1$
                }
            }
            contributors = Collections.unmodifiableList(list);
        }
        return contributors;
    }

}
