// Host stand-in: the highlight service of the host's mind-map viewers (a viewer service that
// dims all but an area of the map). The stand-in's viewers install none.
package org.fenbevo.ui.mindmap;

import org.eclipse.draw2d.geometry.Rectangle;

public interface IHighlightService {

    Rectangle getHighlightArea();

    void setHighlightArea(Rectangle area);

    /**
     * @param alpha
     *            how much the rest of the map is dimmed (0-255)
     */
    void setHighlightArea(Rectangle area, int alpha);

}
