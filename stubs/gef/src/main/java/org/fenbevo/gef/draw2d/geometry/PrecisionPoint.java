// Host stand-in: the double-precision point of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.geometry;

public class PrecisionPoint {

    public double x;

    public double y;

    public PrecisionPoint() {
    }

    public PrecisionPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public PrecisionPoint(PrecisionPoint p) {
        this(p.x, p.y);
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof PrecisionPoint))
            return false;
        PrecisionPoint that = (PrecisionPoint) obj;
        return this.x == that.x && this.y == that.y;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    public String toString() {
        return "PrecisionPoint(" + x + ", " + y + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

}
