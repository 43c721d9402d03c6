// Host stand-in: the images of the host's mind-map UI.
package org.fenbevo.ui.mindmap;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IMindMapImages {

    /**
     * The wizard banner of the name, e.g. "export_wiz.png".
     */
    ImageDescriptor getWizBan(String name);

    /**
     * The icon of the name, enabled or disabled.
     */
    ImageDescriptor get(String name, boolean enabled);

}
