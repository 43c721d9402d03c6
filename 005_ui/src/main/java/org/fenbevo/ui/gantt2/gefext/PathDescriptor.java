/*
 * Records a drawing path as an ordered list of move, line, quadratic, cubic and close segments in
 * double precision, so a path can be built, compared, copied and replayed without holding an SWT
 * resource. Each builder method appends one segment through addSegment, which also keeps a running
 * point count. That count sizes the arrays in make and the list in getPointList. applyTo replays
 * the segments onto a live SWT Path, make flattens them into PathData, and add(PathData) reads
 * such data back. Rectangle, rounded rectangle and ellipse helpers append whole closed outlines,
 * and two iterators walk the stored points forward or backward.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.PathData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;
import org.fenbevo.gef.draw2d.geometry.PrecisionRectangle;

public class PathDescriptor {

    /**
     * Base of the five segment kinds. id is the letter printed by toString, and type is the SWT
     * path constant written into PathData. points holds the coordinates in the order applyTo
     * consumes them: control points first, end point last, and none for close.
     */
    private static abstract class Segment {

        final char id;

        final int type;

        final PrecisionPoint[] points;

        public Segment(char id, int type, PrecisionPoint... points) {
            this.id = id;
            this.type = type;
            this.points = points;
        }

        public abstract void applyTo(Path path);

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (obj == null || !(obj instanceof Segment))
                return false;
            Segment that = (Segment) obj;
            // Equality compares the SWT type and then each point by PrecisionPoint.equals, in
            // order. The id letter is not compared, but each subclass pairs one fixed letter with
            // one fixed type.
            if (this.type != that.type || this.points.length != that.points.length)
                return false;
            for (int i = 0, n = this.points.length; i < n; i++) {
                if (!this.points[i].equals(that.points[i]))
                    return false;
            }
            return true;
        }

        /**
         * Uses only type and point count, so segments that are equal always share a hash code.
         */
        @Override
        public int hashCode() {
            return type * 31 + points.length;
        }

        @Override
        public String toString() {
            // Produces the letter followed by each point; a line to (3.0, 4.5) prints as
            // L(3.0,4.5), and a close segment prints just X.
            StringBuffer sb = new StringBuffer();
            sb.append(id);
            for (int i = 0; i < points.length; i++) {
                PrecisionPoint p = points[i];
                sb.append('(').append(p.x).append(',').append(p.y).append(')');
            }
            return sb.length() == 0 ? super.toString() : sb.toString();
        }

    }

    private static class MoveSegment extends Segment {

        public MoveSegment(double x, double y) {
            super('M', SWT.PATH_MOVE_TO, new PrecisionPoint(x, y));
        }

        public void applyTo(Path path) {
            PrecisionPoint p = points[0];
            // SWT Path takes floats, so coordinates are narrowed only here. The double values stay
            // in the descriptor for comparison.
            path.moveTo((float) p.x, (float) p.y);
        }

    }

    private static class LineSegment extends Segment {

        public LineSegment(double x, double y) {
            super('L', SWT.PATH_LINE_TO, new PrecisionPoint(x, y));
        }

        public void applyTo(Path path) {
            PrecisionPoint p = points[0];
            path.lineTo((float) p.x, (float) p.y);
        }

    }

    private static class CubicSegment extends Segment {

        public CubicSegment(double cx1, double cy1, double cx2, double cy2,
                double x, double y) {
            // Stored as first control point, second control point, end point, which matches the
            // cubicTo argument order and the six-float layout make writes for this type.
            super('C', SWT.PATH_CUBIC_TO, new PrecisionPoint(cx1, cy1),
                    new PrecisionPoint(cx2, cy2), new PrecisionPoint(x, y));
        }

        public void applyTo(Path path) {
            PrecisionPoint c1 = points[0];
            PrecisionPoint c2 = points[1];
            PrecisionPoint p = points[2];
            path.cubicTo((float) c1.x, (float) c1.y, (float) c2.x,
                    (float) c2.y, (float) p.x, (float) p.y);
        }

    }

    private static class QuadSegment extends Segment {

        public QuadSegment(double cx, double cy, double x, double y) {
            // Stored as control point then end point, giving four floats in make.
            super('Q', SWT.PATH_QUAD_TO, new PrecisionPoint(cx, cy),
                    new PrecisionPoint(x, y));
        }

        public void applyTo(Path path) {
            PrecisionPoint c = points[0];
            PrecisionPoint p = points[1];
            path.quadTo((float) c.x, (float) c.y, (float) p.x, (float) p.y);
        }

    }

    private static class CloseSegment extends Segment {

        public CloseSegment() {
            // Has no points, so a close adds nothing to numPoints and contributes only a type byte
            // to make.
            super('X', SWT.PATH_CLOSE);
        }

        public void applyTo(Path path) {
            path.close();
        }

    }

    /**
     * Ordered segments; replay, flattening, iteration and equality all follow this order.
     */
    private List<Segment> segments;

    /**
     * Total points across all segments, kept in step by addSegment and add(PathDescriptor). make
     * relies on it matching the real sum to size its float array.
     */
    private int numPoints = 0;

    public PathDescriptor() {
        segments = new ArrayList<Segment>();
    }

    public PathDescriptor(int initialCapacity) {
        segments = new ArrayList<Segment>(initialCapacity);
    }

    /**
     * Replays every segment onto the given SWT Path in insertion order and returns that same path
     * for chaining; the caller still owns the path and must dispose it.
     */
    public Path applyTo(Path path) {
        for (Segment segment : segments) {
            segment.applyTo(path);
        }
        return path;
    }

    /**
     * Flattens into SWT PathData: one type byte per segment and two floats per point, x then y.
     * For moveTo(0,0), cubicTo(1,2,3,4,5,6), close() the result is three type bytes and eight
     * floats, since numPoints is 4.
     */
    public PathData make() {
        byte[] types = new byte[segments.size()];
        float[] points = new float[numPoints * 2];
        for (int i = 0, j = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            types[i] = (byte) segment.type;
            for (PrecisionPoint p : segment.points) {
                points[j++] = (float) p.x;
                points[j++] = (float) p.y;
            }
        }

        PathData data = new PathData();
        data.types = types;
        data.points = points;
        return data;
    }

    /**
     * Shared entry point for the builder methods, so that the point count follows the list.
     */
    private void addSegment(Segment segment) {
        segments.add(segment);
        numPoints += segment.points.length;
    }

    public PathDescriptor moveTo(double x, double y) {
        addSegment(new MoveSegment(x, y));
        return this;
    }

    /**
     * The PrecisionPoint and Point overloads here and below only unpack coordinates and delegate
     * to the double version, so every segment still goes through addSegment.
     */
    public PathDescriptor moveTo(PrecisionPoint point) {
        moveTo(point.x, point.y);
        return this;
    }

    public PathDescriptor moveTo(Point point) {
        moveTo(point.x, point.y);
        return this;
    }

    public PathDescriptor lineTo(double x, double y) {
        addSegment(new LineSegment(x, y));
        return this;
    }

    public PathDescriptor lineTo(PrecisionPoint point) {
        lineTo(point.x, point.y);
        return this;
    }

    public PathDescriptor lineTo(Point point) {
        lineTo(point.x, point.y);
        return this;
    }

    public PathDescriptor cubicTo(double cx1, double cy1, double cx2,
            double cy2, double x, double y) {
        addSegment(new CubicSegment(cx1, cy1, cx2, cy2, x, y));
        return this;
    }

    public PathDescriptor cubicTo(PrecisionPoint c1, PrecisionPoint c2,
            PrecisionPoint p) {
        cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
        return this;
    }

    public PathDescriptor cubicTo(Point c1, Point c2, Point p) {
        cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
        return this;
    }

    public PathDescriptor quadTo(double cx, double cy, double x, double y) {
        addSegment(new QuadSegment(cx, cy, x, y));
        return this;
    }

    public PathDescriptor quadTo(PrecisionPoint c, PrecisionPoint p) {
        quadTo(c.x, c.y, p.x, p.y);
        return this;
    }

    public PathDescriptor quadTo(Point c, Point p) {
        quadTo(c.x, c.y, p.x, p.y);
        return this;
    }

    public PathDescriptor close() {
        addSegment(new CloseSegment());
        return this;
    }

    public PathDescriptor add(Path path) {
        add(path.getPathData());
        return this;
    }

    /**
     * Reads SWT PathData back into segments, widening each float to double. j walks the float
     * array; because Java evaluates arguments left to right, points[j++], points[j++] yields x
     * then y. Each type consumes exactly its own float count (2, 2, 4, 6, 0), which keeps j
     * aligned. A type byte outside these five is skipped without consuming floats.
     */
    public PathDescriptor add(PathData data) {
        byte[] types = data.types;
        float[] points = data.points;
        for (int i = 0, j = 0; i < types.length; i++) {
            switch (types[i]) {
            case SWT.PATH_MOVE_TO:
                moveTo(points[j++], points[j++]);
                break;
            case SWT.PATH_LINE_TO:
                lineTo(points[j++], points[j++]);
                break;
            case SWT.PATH_QUAD_TO:
                quadTo(points[j++], points[j++], points[j++], points[j++]);
                break;
            case SWT.PATH_CUBIC_TO:
                cubicTo(points[j++], points[j++], points[j++], points[j++],
                        points[j++], points[j++]);
                break;
            case SWT.PATH_CLOSE:
                close();
                break;
            }
        }
        return this;
    }

    /**
     * Appends the other descriptor's segment objects themselves, so afterwards both descriptors
     * share them. numPoints is summed to stay consistent with the list.
     */
    public PathDescriptor add(PathDescriptor another) {
        this.segments.addAll(another.segments);
        this.numPoints += another.numPoints;
        return this;
    }

    public boolean isEmpty() {
        return this.segments.isEmpty();
    }

    public int size() {
        return this.segments.size();
    }

    public int getNumPoints() {
        return this.numPoints;
    }

    /**
     * Forward iterator over every stored point, segment by segment; close segments contribute
     * nothing. It looks one point ahead, so hasNext only checks the prefetched point, and next
     * returns a new PrecisionPoint built from the stored one.
     */
    public Iterator<PrecisionPoint> points() {
        return new Iterator<PrecisionPoint>() {

            Iterator<Segment> si;

            Segment nextSegment;

            int nextPointIndex;

            PrecisionPoint nextPoint;

            {
                si = segments.iterator();
                nextSegment = si.hasNext() ? si.next() : null;
                // -1 means no point of the current segment has been returned yet; findNext
                // increments the index before reading.
                nextPointIndex = -1;
                nextPoint = findNext();
            }

            private PrecisionPoint findNext() {
                // Advances to later segments once the current one is used up. A segment with no
                // points fails the index test at once, because 0 - 1 is -1, and is passed over.
                if (nextSegment == null && !si.hasNext())
                    return null;
                while (nextSegment != null) {
                    if (nextPointIndex < nextSegment.points.length - 1) {
                        nextPointIndex++;
                        return nextSegment.points[nextPointIndex];
                    }
                    if (si.hasNext()) {
                        nextSegment = si.next();
                    } else {
                        nextSegment = null;
                    }
                    nextPointIndex = -1;
                }
                return null;
            }

            public void remove() {
                // unsupported
            }

            public PrecisionPoint next() {
                PrecisionPoint point = nextPoint;
                nextPoint = findNext();
                // Past the end this returns null rather than throwing NoSuchElementException.
                return point == null ? null : new PrecisionPoint(point);
            }

            public boolean hasNext() {
                if (nextPoint != null)
                    return true;
                return false;
            }

        };
    }

    /**
     * Backward iterator that starts at the last segment and, within a segment, goes from the last
     * point to the first, so a cubic yields its end point before its control points.
     */
    public Iterator<PrecisionPoint> reversePoints() {
        return new Iterator<PrecisionPoint>() {
            int nextSegmentIndex;

            int nextPointIndex;

            PrecisionPoint nextPoint;

            {
                // An empty list starts at -1, which makes findNext return null immediately.
                nextSegmentIndex = segments.size() > 0 ? segments.size() - 1
                        : -1;
                nextPointIndex = -1;
                nextPoint = findNext();
            }

            public void remove() {
                // unsupported
            }

            public PrecisionPoint next() {
                PrecisionPoint point = nextPoint;
                nextPoint = findNext();
                return point == null ? null : new PrecisionPoint(point);
            }

            public boolean hasNext() {
                if (nextPoint != null)
                    return true;
                return false;
            }

            private PrecisionPoint findNext() {
                if (nextSegmentIndex < 0)
                    return null;
                if (nextSegmentIndex >= segments.size()) {
                    nextSegmentIndex = segments.size() - 1;
                }
                while (nextSegmentIndex >= 0) {
                    Segment segment = segments.get(nextSegmentIndex);
                    // A point index of -1 means this segment has not been entered yet; it is set
                    // to the point count and then decremented, so a two-point quad yields index 1
                    // and then 0. Once the index drops below 0, or the segment has no points, the
                    // loop moves to the previous segment.
                    if (segment.points.length > 0
                            && nextPointIndex < segment.points.length) {
                        if (nextPointIndex < 0) {
                            nextPointIndex = segment.points.length;
                        }
                        nextPointIndex--;
                        if (nextPointIndex >= 0)
                            return segment.points[nextPointIndex];
                    }
                    nextSegmentIndex--;
                    nextPointIndex = -1;
                }
                return null;
            }
        };
    }

    /**
     * Collects the forward points into a list presized by numPoints; each element is built again
     * from the iterator's result.
     */
    public List<PrecisionPoint> getPointList() {
        List<PrecisionPoint> list = new ArrayList<PrecisionPoint>(numPoints);
        Iterator<PrecisionPoint> points = points();
        while (points.hasNext()) {
            list.add(new PrecisionPoint(points.next()));
        }
        return list;
    }

    /**
     * Returns a new point built from the first point of the first segment that has one; returns
     * null when the descriptor has no points.
     */
    public PrecisionPoint getFirstPoint() {
        for (Segment segment : segments) {
            if (segment.points.length > 0)
                return new PrecisionPoint(segment.points[0]);
        }
        return null;
    }

    /**
     * Scans backward past trailing close segments, so for a closed rectangle this is the end point
     * of the last lineTo.
     */
    public PrecisionPoint getLastPoint() {
        for (int i = segments.size() - 1; i >= 0; i--) {
            Segment segment = segments.get(i);
            if (segment.points.length > 0)
                return new PrecisionPoint(
                        segment.points[segment.points.length - 1]);
        }
        return null;
    }

    public boolean containsPoint(double x, double y, double tolerance,
            boolean fill) {
        // Hit testing is not implemented here; always reports no hit.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof PathDescriptor))
            return false;
        PathDescriptor that = (PathDescriptor) obj;
        // Point totals are compared first, as a quick reject before the element-wise list
        // comparison that uses Segment.equals.
        if (this.numPoints != that.numPoints)
            return false;
        return this.segments.equals(that.segments);
    }

    @Override
    public String toString() {
        return segments.toString();
    }

    @Override
    public int hashCode() {
        // List hash built from each Segment hash, which covers type and point count only, so equal
        // descriptors hash equally.
        return segments.hashCode();
    }

    // Rectangle shape

    public PathDescriptor addRectangle(Rectangle r) {
        return doAddRectangle(r.x, r.y, r.x + r.width, r.y + r.height);
    }

    public PathDescriptor addRectangle(PrecisionRectangle r) {
        return doAddRectangle(r.x, r.y, r.x + r.width, r.y + r.height);
    }

    public PathDescriptor addRectangle(double x, double y, double width,
            double height) {
        return doAddRectangle(x, y, x + width, y + height);
    }

    /**
     * Starts at the top-left corner, repeats it with a zero-length line, then goes right, down,
     * left and back up before closing. For (0,0)-(10,5) the points are
     * (0,0),(0,0),(10,0),(10,5),(0,5),(0,0): six points in seven segments.
     */
    private PathDescriptor doAddRectangle(double x1, double y1, double x2,
            double y2) {
        return this.moveTo(x1, y1).lineTo(x1, y1).lineTo(x2, y1).lineTo(x2, y2)
                .lineTo(x1, y2).lineTo(x1, y1).close();
    }

    // Rounded rectangle shape

    public PathDescriptor addRoundedRectangle(Rectangle r, double corner) {
        return doAddRoundedRectangle(r.x, r.y, r.x + r.width, r.y + r.height,
                corner);
    }

    public PathDescriptor addRoundedRectangle(PrecisionRectangle r,
            double corner) {
        return doAddRoundedRectangle(r.x, r.y, r.x + r.width, r.y + r.height,
                corner);
    }

    public PathDescriptor addRoundedRectangle(double x, double y, double width,
            double height, double corner) {
        return doAddRoundedRectangle(x, y, x + width, y + height, corner);
    }

    /**
     * Fraction of a corner's extent at which cubic control points sit, measured from the bounding
     * corner toward the arc's ends; the rounded rectangle and ellipse builders both use it.
     */
    private static final double CORNER_CONTROL_RATIO = 0.44771501421928406d;

    /**
     * Corner size is clamped so that arc ends never pass the centre lines x0 and y0. Example:
     * (0,0)-(100,40) with corner 10 gives arc ends at x 10 and 90 and y 10 and 30, with control
     * coordinates 4.477 and 95.523 across and 4.477 and 35.523 down. With corner 30, both vertical
     * arc ends clamp to 20, so the straight left and right sides have zero length.
     */
    private PathDescriptor doAddRoundedRectangle(double x1, double y1,
            double x2, double y2, double corner) {
        final double x0 = (x1 + x2) / 2;
        final double y0 = (y1 + y2) / 2;
        final double topArcY = Math.min(y1 + corner, y0);
        this.moveTo(x1, topArcY);
        final double leftArcX = Math.min(x1 + corner, x0);
        final double cx1 = x1 + (leftArcX - x1) * CORNER_CONTROL_RATIO;
        final double cy1 = y1 + (topArcY - y1) * CORNER_CONTROL_RATIO;
        // Top-left arc from the left side to the top edge. cx1 is reused at the bottom-left corner
        // and cy1 at the top-right corner.
        this.cubicTo(x1, cy1, cx1, y1, leftArcX, y1);
        final double rightArcX = Math.max(x2 - corner, x0);
        this.lineTo(rightArcX, y1);
        final double cx2 = x2 - (x2 - rightArcX) * CORNER_CONTROL_RATIO;
        this.cubicTo(cx2, y1, x2, cy1, x2, topArcY);
        final double bottomArcY = Math.max(y2 - corner, y0);
        this.lineTo(x2, bottomArcY);
        final double cy2 = y2 - (y2 - bottomArcY) * CORNER_CONTROL_RATIO;
        this.cubicTo(x2, cy2, cx2, y2, rightArcX, y2);
        this.lineTo(leftArcX, y2);
        this.cubicTo(cx1, y2, x1, cy2, x1, bottomArcY);
        // The outline runs along the top edge, right side, bottom edge and left side, and ends
        // where it started before close.
        this.lineTo(x1, topArcY);
        this.close();
        return this;
    }

    // Ellipse shape

    public PathDescriptor addEllipse(Rectangle r) {
        return doAddEllipse(r.x, r.y, r.x + r.width, r.y + r.height);
    }

    public PathDescriptor addEllipse(PrecisionRectangle r) {
        return doAddEllipse(r.x, r.y, r.x + r.width, r.y + r.height);
    }

    public PathDescriptor addEllipse(double x, double y, double width,
            double height) {
        return doAddEllipse(x, y, x + width, y + height);
    }

    /**
     * Builds four cubic quarter arcs that start at the left midpoint and pass through the top,
     * right and bottom midpoints. Each control point lies CORNER_CONTROL_RATIO of the half width
     * or half height away from a bounding-box corner. For addEllipse(100, 100, 300, 200), the box
     * is (100,100)-(400,300), the centre is (250,200), dx is about 67.16 and dy about 44.77.
     */
    private PathDescriptor doAddEllipse(double x1, double y1, double x2,
            double y2) {
        double cx = (x1 + x2) / 2;
        double cy = (y1 + y2) / 2;
        double dx = (x2 - x1) / 2.0 * CORNER_CONTROL_RATIO;
        double dy = (y2 - y1) / 2.0 * CORNER_CONTROL_RATIO;
        this.moveTo(x1, cy).cubicTo(x1, y1 + dy, x1 + dx, y1, cx, y1)
                .cubicTo(x2 - dx, y1, x2, y1 + dy, x2, cy)
                .cubicTo(x2, y2 - dy, x2 - dx, y2, cx, y2)
                .cubicTo(x1 + dx, y2, x1, y2 - dy, x1, cy).close();
        return this;
    }

    /**
     * Test window that fills the first ellipse in red, then strokes a second ellipse, one unit
     * smaller in each dimension, in green at alpha 0x88 over it. Each SWT Path is created and
     * disposed within a single paint call.
     */
    public static void main(String[] args) {
        final Display display = new Display();
        final Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        final PathDescriptor p = new PathDescriptor();
        p.addEllipse(100, 100, 300, 200);
        final PathDescriptor p2 = new PathDescriptor();
        p2.addEllipse(100, 100, 299, 199);
        Canvas canvas = new Canvas(shell, SWT.NONE);
        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                e.gc.setForeground(display.getSystemColor(SWT.COLOR_GREEN));
                e.gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
                e.gc.setLineWidth(1);
                Path path = new Path(display);
                p.applyTo(path);
                e.gc.fillPath(path);
                path.dispose();

                path = new Path(display);
                p2.applyTo(path);
                e.gc.setAlpha(0x88);
                e.gc.drawPath(path);
                path.dispose();
            }
        });
        shell.setSize(500, 500);
        shell.setLocation(300, 100);
        shell.open();
        // Standard SWT event loop, which runs until the shell is closed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        shell.dispose();
        display.dispose();
    }

}
