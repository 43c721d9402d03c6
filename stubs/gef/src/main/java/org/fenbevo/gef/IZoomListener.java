// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

/**
 * Told when a zoom object's scale changes.
 */
public interface IZoomListener {

    void scaleChanged(ZoomObject source, double oldValue, double newValue);

}
