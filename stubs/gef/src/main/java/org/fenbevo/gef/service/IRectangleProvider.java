// Host stand-in: a rectangle source of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.eclipse.draw2d.geometry.Rectangle;

public interface IRectangleProvider {

    /**
     * The rectangle in the coordinates of the contents, or null for none.
     */
    Rectangle getRectangle();

}
