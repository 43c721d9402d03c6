// Host stand-in: the graphical viewer of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Point;

/**
 * A viewer that draws its parts' figures on a draw2d FigureCanvas.
 */
public interface IGraphicalViewer extends IViewer {

    FigureCanvas getCanvas();

    Layer getLayer(Object key);

    ILayerManager getLayerManager();

    ZoomManager getZoomManager();

    /**
     * Shows the active tool's tooltip for the mouse's last position.
     */
    void updateToolTip();

    /**
     * @return the service installed under the type, or <code>null</code>
     */
    Object getService(Class<?> serviceType);

    /**
     * The point in control coordinates; fromLayer tells that it is given in the coordinates of
     * the contents layer rather than of the canvas's root figure.
     */
    Point computeToControl(Point point, boolean fromLayer);

    Point computeToDisplay(Point point, boolean fromLayer);

}
