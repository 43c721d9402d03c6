/*
 * A freeform layer that reports an empty extent and never announces extent changes, so it does not
 * enlarge the freeform area; its freeform bounds become its bounds.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.geometry.Rectangle;

public class ShadowAndLineLayer extends FreeformLayer {

    @Override
    public Rectangle getFreeformExtent() {
        return new Rectangle();
    }

    public void fireExtentChanged() {
        // do nothing
    }

    public void setFreeformBounds(Rectangle bounds) {
        setBounds(bounds);
    }

}
