// Host stand-in: the base feedback of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.fenbevo.gef.ZoomManager;

/**
 * A feedback of one figure, placed on the scaled rectangle of its bounds provider and hidden while
 * the provider gives none.
 */
public abstract class AbstractFeedback implements IFeedback {

    private ZoomManager zoomManager = null;

    private IRectangleProvider boundsProvider = null;

    protected Color borderColor = null;

    protected Color fillColor = null;

    protected abstract IFigure getFigure();

    public void setBorderColor(Color color) {
        this.borderColor = color;
        getFigure().repaint();
    }

    public void setFillColor(Color color) {
        this.fillColor = color;
        getFigure().repaint();
    }

    public void setZoomManager(ZoomManager zoomManager) {
        this.zoomManager = zoomManager;
    }

    public IRectangleProvider getBoundsProvider() {
        return boundsProvider;
    }

    public void setBoundsProvider(IRectangleProvider boundsProvider) {
        this.boundsProvider = boundsProvider;
    }

    /**
     * The provider's rectangle in the layer's coordinates, or null.
     */
    protected Rectangle getScaledBounds() {
        Rectangle bounds = boundsProvider == null ? null : boundsProvider.getRectangle();
        if (bounds == null || zoomManager == null)
            return bounds == null ? null : bounds.getCopy();
        return zoomManager.getScaled(bounds);
    }

    public void addToLayer(IFigure layer) {
        layer.add(getFigure());
    }

    public void removeFromLayer(IFigure layer) {
        if (getFigure().getParent() == layer)
            layer.remove(getFigure());
    }

}
