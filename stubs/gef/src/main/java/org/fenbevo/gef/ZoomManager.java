// Host stand-in: the zoom manager of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The scale of a viewer's contents. It scales the scalable figure that holds the contents layer;
 * a viewer without one keeps scale 1.
 */
public class ZoomManager extends ZoomObject {

    private final IGraphicalViewer viewer;

    private double scale = 1.0;

    private double min = 0.1;

    private double max = 4.0;

    public ZoomManager(IGraphicalViewer viewer) {
        this.viewer = viewer;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        ScalableFigure figure = findScalableFigure();
        if (figure == null)
            return;
        double oldScale = this.scale;
        this.scale = scale;
        figure.setScale(scale);
        if (oldScale != scale)
            fireScaleChanged(oldScale, scale);
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /**
     * The least and the greatest scale that the viewer's zoom requests go to.
     */
    public void setConstraints(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * The point of the contents' coordinates in the coordinates of the scaled contents.
     */
    public Point getScaled(Point point) {
        return point.getCopy().scale(scale);
    }

    public Rectangle getScaled(Rectangle rectangle) {
        return rectangle.getCopy().scale(scale);
    }

    private ScalableFigure findScalableFigure() {
        for (IFigure figure = viewer.getLayer(GEF.LAYER_CONTENTS); figure != null; figure = figure
                .getParent()) {
            if (figure instanceof ScalableFigure)
                return (ScalableFigure) figure;
        }
        return null;
    }

}
