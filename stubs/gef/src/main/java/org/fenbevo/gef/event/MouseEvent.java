// Host stand-in: the mouse event of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.event;

import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.part.IPart;

/**
 * A mouse event as a viewer passes it to its edit domain's tool.
 */
public class MouseEvent {

    /**
     * The part under the mouse, or null.
     */
    public final IPart target;

    /**
     * The mouse position in the coordinates of the viewer's contents layer.
     */
    public final Point cursorLocation;

    /**
     * True for the left (first) mouse button; false for any other button, and while no button is
     * pressed.
     */
    public final boolean leftOrRight;

    public MouseEvent(IPart target, Point cursorLocation, boolean leftOrRight) {
        this.target = target;
        this.cursorLocation = cursorLocation;
        this.leftOrRight = leftOrRight;
    }

    public void consume() {
    }

}
