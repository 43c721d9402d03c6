// Host stand-in: the mouse drag event of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.event;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.part.IPart;

/**
 * A mouse move with the button held down since the press at the starting location.
 */
public class MouseDragEvent extends MouseEvent {

    /**
     * Where the button was pressed, in the coordinates of cursorLocation.
     */
    public final Point startingLocation;

    public MouseDragEvent(IPart target, Point cursorLocation, boolean leftOrRight,
            Point startingLocation) {
        super(target, cursorLocation, leftOrRight);
        this.startingLocation = startingLocation;
    }

    /**
     * How far the mouse moved since the press.
     */
    public Dimension getSWTDisplacement() {
        return cursorLocation.getDifference(startingLocation);
    }

    /**
     * How far the mouse moved since the press, in the coordinates of the contents; the viewers
     * give both locations in those already.
     */
    public Dimension getDisplacement() {
        return getSWTDisplacement();
    }

}
