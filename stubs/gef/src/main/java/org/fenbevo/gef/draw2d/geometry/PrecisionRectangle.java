// Host stand-in: the double-precision rectangle of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.geometry;

public class PrecisionRectangle {

    public double x;

    public double y;

    public double width;

    public double height;

}
