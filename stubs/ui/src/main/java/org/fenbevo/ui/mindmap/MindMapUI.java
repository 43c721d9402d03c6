// Host stand-in: the static entry of the host's mind-map UI.
package org.fenbevo.ui.mindmap;

import org.fenbevo.core.Core;
import org.fenbevo.core.marker.IMarkerSheet;

public class MindMapUI {

    private static IResourceManager resourceManager = null;

    private MindMapUI() {
    }

    public static synchronized IResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new IResourceManager() {
                public IMarkerSheet getSystemMarkerSheet() {
                    return Core.getSystemMarkerSheet();
                }
            };
        }
        return resourceManager;
    }

}
