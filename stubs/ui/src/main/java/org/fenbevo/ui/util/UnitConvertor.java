// Host stand-in: the unit conversions of the host's mind-map UI.
package org.fenbevo.ui.util;

import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;

public class UnitConvertor {

    private UnitConvertor() {
    }

    /**
     * A size in dots at the given dots per inch (per axis) in millimetres.
     */
    public static PrecisionPoint dots2mm(Point dots, Point dpi) {
        return new PrecisionPoint(dots.x * 25.4 / dpi.x, dots.y * 25.4 / dpi.y);
    }

}
