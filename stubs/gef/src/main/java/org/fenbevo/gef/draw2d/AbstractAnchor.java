// Host stand-in: the base anchor of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;

/**
 * Keeps the listeners. An anchor that knows only reference points answers an orientation with
 * its location towards the origin.
 */
public abstract class AbstractAnchor implements IAnchor {

    private List<IAnchorListener> listeners = new ArrayList<IAnchorListener>();

    public PrecisionPoint getLocation(int orientation, double expansion) {
        return getLocation(0, 0, 0);
    }

    public void addAnchorListener(IAnchorListener listener) {
        listeners.add(listener);
    }

    public void removeAnchorListener(IAnchorListener listener) {
        listeners.remove(listener);
    }

    protected boolean hasAnchorListeners() {
        return !listeners.isEmpty();
    }

    protected void fireAnchorMoved() {
        for (IAnchorListener listener : new ArrayList<IAnchorListener>(
                listeners)) {
            listener.anchorMoved(this);
        }
    }

}
