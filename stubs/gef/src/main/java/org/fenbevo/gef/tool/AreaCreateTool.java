// Host stand-in: the area creation tool of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.event.MouseDragEvent;

/**
 * Drags out a rectangle from the press to the mouse. The result is empty until a drag spans an
 * area.
 */
public abstract class AreaCreateTool extends DraggingTool {

    private Point startingPosition = null;

    private Rectangle result = new Rectangle();

    @Override
    protected void onActivated(ITool prevTool) {
        result = new Rectangle();
        super.onActivated(prevTool);
    }

    /**
     * The rectangle dragged out, in the coordinates of the contents.
     */
    public Rectangle getResult() {
        return result;
    }

    @Override
    protected void onDragging(Point cursorPosition, MouseDragEvent me) {
        startingPosition = me.startingLocation;
        updateArea(result, cursorPosition);
    }

    /**
     * Sets the area to the rectangle between the press and the position.
     */
    protected void updateArea(Rectangle area, Point currentPos) {
        area.setBounds(new Rectangle(Math.min(startingPosition.x, currentPos.x),
                Math.min(startingPosition.y, currentPos.y),
                Math.abs(currentPos.x - startingPosition.x),
                Math.abs(currentPos.y - startingPosition.y)));
    }

}
