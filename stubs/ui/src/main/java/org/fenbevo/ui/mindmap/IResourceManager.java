// Host stand-in: the resource manager of the host's mind-map UI.
package org.fenbevo.ui.mindmap;

import org.fenbevo.core.marker.IMarkerSheet;

/**
 * The resources that every workbook shares.
 */
public interface IResourceManager {

    /**
     * @return the built-in marker sheet
     */
    IMarkerSheet getSystemMarkerSheet();

}
