// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import java.util.ArrayList;
import java.util.List;

/**
 * Something with a scale, which tells its zoom listeners of each change.
 */
public class ZoomObject {

    private final List<IZoomListener> listeners = new ArrayList<IZoomListener>();

    public void addZoomListener(IZoomListener listener) {
        listeners.add(listener);
    }

    public void removeZoomListener(IZoomListener listener) {
        listeners.remove(listener);
    }

    protected void fireScaleChanged(double oldValue, double newValue) {
        for (IZoomListener listener : new ArrayList<IZoomListener>(listeners))
            listener.scaleChanged(this, oldValue, newValue);
    }

}
