// Host stand-in: the layer manager of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import org.eclipse.draw2d.Layer;

public interface ILayerManager {

    /**
     * The layer under the key (see the LAYER_ constants of GEF), or null.
     */
    Layer getLayer(Object key);

    /**
     * Adds the layer under the key below the layer of the key before, or on top when that is
     * null; scaled says whether the layer follows the zoom of the contents.
     */
    void insertLayer(Object key, Layer layer, Object before, boolean scaled);

}
