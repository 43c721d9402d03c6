// Host stand-in: the graphical root part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.Viewport;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.ILayerManager;
import org.fenbevo.gef.IViewer;

/**
 * Its figure is the viewport of the viewer's canvas, holding a pane of layers (GEF.LAYER_*). The
 * contents part's figure fills the contents layer.
 */
public class GraphicalRootPart extends GraphicalEditPart implements IRootPart,
        ILayerManager {

    private IViewer viewer = null;

    private LayeredPane layeredPane = null;

    private IPart contents = null;

    public IViewer getViewer() {
        return viewer;
    }

    public void setViewer(IViewer viewer) {
        this.viewer = viewer;
    }

    protected IFigure createFigure() {
        Viewport viewport = createViewport();
        layeredPane = createLayeredPane();
        addLayers(layeredPane);
        viewport.setContents(layeredPane);
        return viewport;
    }

    protected Viewport createViewport() {
        return new Viewport(true);
    }

    protected LayeredPane createLayeredPane() {
        return new LayeredPane();
    }

    protected void addLayers(LayeredPane layeredPane) {
        layeredPane.add(new Layer(), GEF.LAYER_BACKGROUND);
        Layer contentsLayer = new Layer();
        contentsLayer.setLayoutManager(new StackLayout());
        layeredPane.add(contentsLayer, GEF.LAYER_CONTENTS);
        layeredPane.add(new Layer(), GEF.LAYER_FEEDBACK);
        layeredPane.add(new Layer(), GEF.LAYER_HANDLE);
    }

    public Layer getLayer(Object key) {
        getFigure();
        return layeredPane == null ? null : layeredPane.getLayer(key);
    }

    /**
     * The base root part has one pane, whose layers all share the same scale.
     */
    public void insertLayer(Object key, Layer layer, Object before, boolean scaled) {
        getFigure();
        Layer beforeLayer = before == null ? null : layeredPane.getLayer(before);
        layeredPane.add(layer, key, beforeLayer == null ? -1
                : layeredPane.getChildren().indexOf(beforeLayer));
    }

    public IFigure getContentPane() {
        return getLayer(GEF.LAYER_CONTENTS);
    }

    public IPart getContents() {
        return contents;
    }

    public void setContents(IPart newContents) {
        if (newContents == contents)
            return;
        if (contents != null)
            removeChild(contents);
        contents = newContents;
        if (contents != null)
            addChild(contents, 0);
    }

    protected void removeChild(IPart child) {
        super.removeChild(child);
        if (child == contents)
            contents = null;
    }

    /**
     * The root has no model; it refreshes its contents part.
     */
    public void refresh() {
        if (contents != null)
            contents.refresh();
    }

}
