/*
 * The root part of a graphical viewer. createFigure builds a viewport whose contents is a layered
 * pane filled by addLayers, and keeps that pane for layer lookups. Subclasses can replace the
 * viewport, the pane or the set of layers through the three factory methods. The part given to
 * setContents replaces the previous one as the child at index 0. Its figure goes into the contents
 * layer returned by getContentPane, and refresh passes on only to that part.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.Viewport;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.ILayerManager;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRootPart;

/**
 * Root part whose figure is a viewport holding a pane of layers. Subclasses choose the viewport,
 * the pane and the layers; the contents part's figure goes into the contents layer.
 */
public class GraphicalRootEditPart extends GraphicalEditPart implements
        IRootPart, ILayerManager {

    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    private IViewer viewer = null;

    /**
     * Null until createFigure runs; getLayer forces that to happen first.
     */
    private LayeredPane layeredPane = null;

    private IPart contents = null;

    public IViewer getViewer() {
        return viewer;
    }

    public void setViewer(IViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected IFigure createFigure() {
        Viewport viewport = createViewport();
        layeredPane = createLayeredPane();
        // The order of addLayers is the painting order: the background layer is painted first, and
        // the handle layer last, above the rest.
        addLayers(layeredPane);
        viewport.setContents(layeredPane);
        return viewport;
    }

    protected Viewport createViewport() {
        // The argument makes the viewport scroll its contents by translating graphics instead of
        // moving the child figures.
        return new Viewport(true);
    }

    protected LayeredPane createLayeredPane() {
        return new LayeredPane();
    }

    protected void addLayers(LayeredPane layeredPane) {
        layeredPane.add(new Layer(), GEF.LAYER_BACKGROUND);
        layeredPane.add(new Layer(), GEF.LAYER_CONTENTS);
        layeredPane.add(new Layer(), GEF.LAYER_FEEDBACK);
        layeredPane.add(new Layer(), GEF.LAYER_HANDLE);
    }

    public Layer getLayer(Object key) {
        // Called for its side effect, which is to create the figure and the pane on first use so
        // layeredPane is not null.
        getFigure();
        return layeredPane.getLayer(key);
    }

    /**
     * All layers of the one pane share its scale.
     */
    public void insertLayer(Object key, Layer layer, Object before, boolean scaled) {
        // When before is null or names no layer, the index is -1: the layer goes last and is
        // painted over all others.
        Layer beforeLayer = before == null ? null : getLayer(before);
        layeredPane.add(layer, key, beforeLayer == null ? -1 : layeredPane
                .getChildren().indexOf(beforeLayer));
    }

    @Override
    public IFigure getContentPane() {
        return getLayer(GEF.LAYER_CONTENTS);
    }

    public IPart getContents() {
        return contents;
    }

    public void setContents(IPart newContents) {
        // Setting the same part again does nothing. Null only removes the old part.
        if (newContents == contents)
            return;
        if (contents != null)
            removeChild(contents);
        contents = newContents;
        if (contents != null)
            addChild(contents, 0);
    }

    @Override
    public void refresh() {
        // Only the contents part refreshes; the root's own figure is left as it is.
        if (contents != null)
            contents.refresh();
    }

}
