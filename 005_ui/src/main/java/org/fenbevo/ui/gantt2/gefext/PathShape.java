/*
 * A draw2d Shape whose fill and outline come from two PathDescriptor objects; each falls back to a
 * shared zero-length default path when unset. Paths are turned into short-lived SWT Path objects
 * on demand for painting, bounds and hit testing, and are disposed right after use. layout sizes
 * the figure to the cached path bounds joined with its children's bounds. Setters that change a
 * path, the line width, or the fill or outline flag clear that cache and revalidate, so bounds are
 * recomputed on the next layout. Alpha, antialias and line join are kept here and applied to the
 * Graphics before the inherited painting runs.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.gef.draw2d.graphics.GraphicsUtils;

/**
 * A shape which is able to draw arbitrary shapes, given the definition of
 * the path.
 * 
 * @see IPathShape
 */
public class PathShape extends Shape implements IPathShape {

    /**
     * Scratch objects shared by every instance, reused by layout and calculatePathBounds instead
     * of allocating. They hold values only during one call, so those calls must not run
     * concurrently.
     */
    private static final Rectangle OLD_BOUNDS = new Rectangle();

    private static final float[] BOUNDS_ARRAY = new float[4];

    private static final Rectangle NEW_BOUNDS = new Rectangle();

    /**
     * Fallback for an unset fill or outline path: a zero-length line at the origin, shared by all
     * instances.
     */
    protected static final PathDescriptor DEFAULT_PATH_DATA = new PathDescriptor()
            .moveTo(0, 0).lineTo(0, 0);

    private PathDescriptor outlinePath = null;

    private PathDescriptor fillPath = null;

    /**
     * Extra stroke width added to the outline in containsPoint, which widens the area that counts
     * as a hit.
     */
    private int tolerance = 0;

    /**
     * Copies of Shape's flags, kept in step by setFill and setOutline and read by bounds
     * calculation and hit testing.
     */
    private boolean fill = true;

    private boolean outline = true;

    /**
     * Cached result of calculatePathBounds; null means it is recomputed on the next layout.
     */
    private Rectangle pathBounds = null;

    /**
     * draw2d 3.2's Shape has no alpha, antialias or line join: this shape keeps them and paints
     * with them.
     */
    private Integer alpha = null;

    /**
     * Applied to the Graphics on each paint; SWT.DEFAULT leaves the choice to the platform.
     */
    private int antialias = SWT.DEFAULT;

    private int lineJoin = SWT.JOIN_MITER;

    public PathDescriptor getFillPath() {
        return fillPath == null ? DEFAULT_PATH_DATA : fillPath;
    }

    public PathDescriptor getOutlinePath() {
        return outlinePath == null ? DEFAULT_PATH_DATA : outlinePath;
    }

    public void setFillPath(PathDescriptor path) {
        // Does nothing when the new path is the same object as the current one or equal to it.
        // Passing null clears the path, so the default path is used again. The event carries
        // getter values, so a cleared side shows DEFAULT_PATH_DATA rather than null.
        if (path != fillPath && (path == null || !path.equals(fillPath))) {
            PathDescriptor oldPath = getFillPath();
            fillPath = path;
            invalidatePathBounds();
            revalidate();
            firePropertyChange("fill path", oldPath, getFillPath());
        }
    }

    private void invalidatePathBounds() {
        pathBounds = null;
    }

    public void setOutlinePath(PathDescriptor path) {
        // Follows the same rules as setFillPath, applied to the outline path.
        if (path != outlinePath && (path == null || !path.equals(outlinePath))) {
            PathDescriptor oldPath = getOutlinePath();
            outlinePath = path;
            invalidatePathBounds();
            revalidate();
            firePropertyChange("outline path", oldPath,
                    getOutlinePath());
        }
    }

    public int getTolerance() {
        return tolerance;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Creates a new path out of the specified descriptor.
     * 
     * @param descriptor
     *            the path descriptor. If <code>null</code>, the default path
     *            data is used.
     * @return a new SWT Path
     */
    protected Path createPath(PathDescriptor descriptor) {
        // Each call allocates a new SWT Path on the current display; every caller here disposes it
        // in a finally block.
        Path path = new Path(Display.getCurrent());
        if (descriptor == null)
            descriptor = DEFAULT_PATH_DATA;
        descriptor.applyTo(path);
        return path;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.draw2d.IFigure#layout()
     */
    protected void layout() {
        // New bounds are the path bounds united with each child's bounds. When the top-left corner
        // changes, the figure is invalidated again after layout, and it is repainted in every
        // case.
        Rectangle oldBounds = OLD_BOUNDS;
        oldBounds.setBounds(getBounds());
        Rectangle newBounds = NEW_BOUNDS;
        newBounds.setBounds(getPathBounds());
        for (Object child : getChildren()) {
            newBounds = newBounds.union(((IFigure) child).getBounds());
        }

        boolean translate = oldBounds.x != newBounds.x
                || oldBounds.y != newBounds.y;

        setBounds(newBounds);
        super.layout();

        if (translate) {
            invalidate();
        }
        repaint();
    }

    private Rectangle getPathBounds() {
        if (pathBounds == null) {
            pathBounds = calculatePathBounds();
        }
        return pathBounds;
    }

    protected Rectangle calculatePathBounds() {
        // Measures the outline path when outlining is on and the fill path otherwise; the outline
        // stroke is then added as a margin below.
        Path path = createPath(!outline ? getFillPath()
                : getOutlinePath());
        try {
            path.getBounds(BOUNDS_ARRAY);
            // On Windows the bounds from Path.getBounds are converted from device pixels to
            // points, using the current device zoom.
            if (Util.isWindows()) {
                int zoom = DPIUtil.getDeviceZoom();
                float[] autoScaleDown = { DPIUtil.pixelToPoint(BOUNDS_ARRAY[0], zoom),
                        DPIUtil.pixelToPoint(BOUNDS_ARRAY[1], zoom),
                        DPIUtil.pixelToPoint(BOUNDS_ARRAY[2], zoom),
                        DPIUtil.pixelToPoint(BOUNDS_ARRAY[3], zoom) };
                BOUNDS_ARRAY[0] = autoScaleDown[0];
                BOUNDS_ARRAY[1] = autoScaleDown[1];
                BOUNDS_ARRAY[2] = autoScaleDown[2];
                BOUNDS_ARRAY[3] = autoScaleDown[3];
            }
        } finally {
            path.dispose();
        }
        float x = BOUNDS_ARRAY[0];
        float y = BOUNDS_ARRAY[1];
        float width = BOUNDS_ARRAY[2];
        float height = BOUNDS_ARRAY[3];
        // Grows the box by the full line width on every side, so bounds (10,10,50,20) with width 2
        // become (8,8,54,24).
        if (outline) {
            float lw = getLineWidthFloat();
            x -= lw;
            y -= lw;
            width += lw + lw;
            height += lw + lw;
        }
        Rectangle r = new Rectangle();
        // The origin is floored and the size ceiled to whole pixels; for example x 7.6 becomes 7
        // and width 53.2 becomes 54.
        r.x = (int) Math.floor(x);
        r.y = (int) Math.floor(y);
        r.width = (int) Math.ceil(width);
        r.height = (int) Math.ceil(height);
        return r;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.draw2d.Shape#setLineWidth(int)
     */
    public void setLineWidth(int w) {
        // Bounds are recomputed only when the effective width changes.
        float oldWidth = getLineWidthFloat();
        super.setLineWidth(w);
        float newWidth = getLineWidthFloat();
        if (newWidth != oldWidth) {
            invalidatePathBounds();
            revalidate();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.draw2d.Shape#setLineWidthFloat(float)
     */
    public void setLineWidthFloat(float value) {
        float oldWidth = getLineWidthFloat();
        // Shape stores an int width, so the value is rounded: 2.5 becomes 3 and 2.4 becomes 2.
        super.setLineWidth(Math.round(value));
        float newWidth = getLineWidthFloat();
        if (newWidth != oldWidth) {
            invalidatePathBounds();
            revalidate();
        }
    }

    public float getLineWidthFloat() {
        return getLineWidth();
    }

    public Integer getAlpha() {
        return alpha;
    }

    public void setAlpha(Integer alpha) {
        this.alpha = alpha;
        repaint();
    }

    public void setAlpha(int alpha) {
        setAlpha(Integer.valueOf(alpha));
    }

    public int getAntialias() {
        return antialias;
    }

    public void setAntialias(int antialias) {
        this.antialias = antialias;
        repaint();
    }

    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
        repaint();
    }

    /**
     * Built from current state with flat caps, no dash pattern and a miter limit of 10. A new
     * object is created on each call.
     */
    public LineAttributes getLineAttributes() {
        return new LineAttributes(getLineWidth(), SWT.CAP_FLAT, lineJoin,
                getLineStyle(), null, 0, 10);
    }

    public void setLineAttributes(LineAttributes attributes) {
        // Only width, style and join are taken from the attributes; cap, dash and miter limit are
        // not used.
        setLineWidthFloat(attributes.width);
        setLineStyle(attributes.style);
        setLineJoin(attributes.join);
    }

    @Override
    public void paintFigure(Graphics graphics) {
        // Alpha is set only when one was given. Antialias and join are always applied before
        // Shape's painting runs with these settings.
        if (alpha != null)
            graphics.setAlpha(alpha.intValue());
        graphics.setAntialias(antialias);
        graphics.setLineJoin(lineJoin);
        super.paintFigure(graphics);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.draw2d.Shape#fillShape(org.eclipse.draw2d.Graphics)
     */
    protected void fillShape(Graphics graphics) {
        Path path = createPath(getFillPath());
        try {
            graphics.fillPath(path);
        } finally {
            path.dispose();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.draw2d.Shape#outlineShape(org.eclipse.draw2d.Graphics)
     */
    protected void outlineShape(Graphics graphics) {
        Path path = createPath(getOutlinePath());
        try {
            graphics.drawPath(path);
        } finally {
            path.dispose();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.draw2d.Shape#containsPoint(int, int)
     */
    public boolean containsPoint(int x, int y) {
        // With neither fill nor outline, nothing can be hit. Without outline, the inherited bounds
        // check rejects points early; with outline, the test goes straight to the paths.
        if (!fill && !outline)
            return false;
        if (!outline && !super.containsPoint(x, y))
            return false;

        // Uses a GC obtained from GraphicsUtils and sets its fill rule and line attributes for the
        // path tests.
        GC gc = GraphicsUtils.getAdvanced().getGC();
        if (fill) {
            gc.setFillRule(getCheckFillRule());
            Path path = createPath(getFillPath());
            try {
                // false tests the interior of the fill path under the fill rule.
                if (path.contains(x, y, gc, false))
                    return true;
            } finally {
                path.dispose();
            }
        }
        if (!outline)
            return false;
        LineAttributes la = getLineAttributes();
        // The outline is tested as a stroke widened by tolerance: a line width of 2 with tolerance
        // 3 tests a stroke 5 wide.
        LineAttributes toleranceAttributes = new LineAttributes(la.width,
                la.cap, la.join, la.style, la.dash, la.dashOffset,
                la.miterLimit);
        toleranceAttributes.width += getTolerance();
        gc.setLineAttributes(toleranceAttributes);
        Path path = createPath(getOutlinePath());
        try {
            // true tests the stroked outline rather than the interior.
            return path.contains(x, y, gc, true);
        } finally {
            path.dispose();
        }
    }

    /**
     * Fill rule used only for hit testing; subclasses can override it.
     */
    protected int getCheckFillRule() {
        return SWT.FILL_WINDING;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.draw2d.Shape#setFill(boolean)
     */
    public void setFill(boolean b) {
        // Shape also receives the value, so its painting follows the flag. Cached bounds are
        // cleared and the figure revalidated only when the flag actually changes.
        boolean oldValue = fill;
        fill = b;
        super.setFill(b);
        if (oldValue != fill) {
            invalidatePathBounds();
            revalidate();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.draw2d.Shape#setOutline(boolean)
     */
    public void setOutline(boolean b) {
        // The outline flag decides which path calculatePathBounds measures and whether the line
        // width margin is added, so a change clears the cached bounds.
        boolean oldValue = outline;
        outline = b;
        super.setOutline(b);
        if (oldValue != outline) {
            invalidatePathBounds();
            revalidate();
        }
    }

}
