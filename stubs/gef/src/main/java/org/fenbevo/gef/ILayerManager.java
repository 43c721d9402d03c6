// Host stand-in: the layer manager of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import org.eclipse.draw2d.Layer;

public interface ILayerManager {

    /**
     * The layer under the key (see the LAYER_ constants of GEF), or null.
     */
    Layer getLayer(Object key);

}
