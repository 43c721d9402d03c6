/*
 * Draws a filled triangular arrowhead at the last point of a host path shape. It listens for the
 * host's "outline path" property and rebuilds the triangle from the final two path points on each
 * change. When an ancestor is added or moved, it copies the host's colour and, for PathShape
 * hosts, its alpha, antialias, enabled state and line attributes.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;
import org.fenbevo.ui.gantt2.gefext.IBoundingPathProvider;
import org.fenbevo.ui.gantt2.gefext.IPathShape;
import org.fenbevo.ui.gantt2.gefext.PathDescriptor;
import org.fenbevo.ui.gantt2.gefext.PathShape;
import org.fenbevo.ui.gantt2.gefext.PathShapeHandle;

public class DependencyArrowDecoration extends PathShapeHandle
        implements
            PropertyChangeListener,
            IBoundingPathProvider {

    /**
     * Sizes in pixels: WING_WIDTH pushes the tip past the end point and widens the base, and
     * LENGTH sets how far behind the end the base sits.
     */
    private static final double WING_WIDTH = 2;

    private static final double LENGTH = 6;

    /**
     * Constructs a DependencyArrowDecoration.
     */
    public DependencyArrowDecoration() {
        setOpaque(false);
        setFill(true);
        setOutline(false);
        setLineWidthFloat(1);
    }

    protected void hookHost(IFigure host) {
        super.hookHost(host);
        host.addPropertyChangeListener("outline path", this); //$NON-NLS-1$
    }

    protected void unhookHost(IFigure host) {
        host.removePropertyChangeListener("outline path", this); //$NON-NLS-1$
        super.unhookHost(host);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        resetPaths();
    }

    protected void resetPaths() {
        PathDescriptor connectionPath = ((IPathShape) getHost())
                .getOutlinePath();
        Iterator<PrecisionPoint> points = connectionPath.reversePoints();
        PrecisionPoint end = points.next();
        PrecisionPoint start = points.next();
        if (end != null && start != null) {
            PathDescriptor path = new PathDescriptor();
            // The arrow points right when the last segment runs rightwards and left otherwise;
            // only x is compared, so equal x takes the left branch. For end (100, 50) going right
            // with line width 1, the tip is (102, 50.5) and the base is at x 93.5, spanning y 47.5
            // to 53.5.
            boolean right = start.x < end.x;
            double halfLineWidth = getLineWidthFloat() * 0.5;
            double x1 = right ? end.x + WING_WIDTH : end.x - WING_WIDTH;
            double y1 = end.y + 0.5;
            double x2 = right ? end.x - LENGTH - halfLineWidth
                    : end.x + LENGTH + halfLineWidth;
            double y3 = end.y - WING_WIDTH - halfLineWidth;
            double y4 = end.y + WING_WIDTH + halfLineWidth + 1;
            path.moveTo(x1, y1);
            path.lineTo(x2, y3);
            path.lineTo(x2, y4);
            path.lineTo(x1, y1);
            path.close();
            setFillPath(path);
            setOutlinePath(path);
        } else {
            // When either point is null, both paths are cleared so no arrow is drawn.
            setFillPath(null);
            setOutlinePath(null);
        }
    }

    /**
     * The fill uses the background colour, so it is taken from the host's line colour. Alpha,
     * antialias, enabled state and line attributes also match a PathShape host.
     */
    private void updateProperties() {
        if (getHost() != null) {
            setBackgroundColor(getHost().getForegroundColor());
            if (getHost() instanceof PathShape) {
                PathShape shape = (PathShape) getHost();
                setAlpha(shape.getAlpha());
                setAntialias(shape.getAntialias());
                setEnabled(shape.isEnabled());
                setLineAttributes(shape.getLineAttributes());
            }
        }
    }

    public void ancestorAdded(IFigure ancestor) {
        updateProperties();
        super.ancestorAdded(ancestor);
    }

    public void ancestorMoved(IFigure ancestor) {
        updateProperties();
        super.ancestorMoved(ancestor);
    }

    /**
     * Reports the triangle itself as the bounding path.
     */
    public PathDescriptor getBoundingPath() {
        return getOutlinePath();
    }

}
