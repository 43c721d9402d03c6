// Host stand-in: the style override service of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * Installed in a viewer under StyleOverrideService.class, it gives parts style values that take
 * the place of their own (keys such as "svg:fill", "fo:color").
 */
public class StyleOverrideService extends GraphicalViewerService {

    public StyleOverrideService(IGraphicalViewer viewer) {
        super(viewer);
    }

    /**
     * The value that overrides the part's own for the key, or null to keep the part's own.
     */
    public String getValue(IGraphicalPart part, String key) {
        return null;
    }

}
