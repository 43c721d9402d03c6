// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.geometry;

import org.eclipse.draw2d.geometry.Rectangle;

public class Geometry {

    private Geometry() {
    }

    /**
     * @return a new rectangle that holds both; either may be <code>null</code>
     */
    public static Rectangle union(Rectangle r1, Rectangle r2) {
        if (r1 == null)
            return r2 == null ? null : r2.getCopy();
        return r2 == null ? r1.getCopy() : r1.getCopy().union(r2);
    }

}
