/*
 * Root part of the task tree viewer. It builds the layered figure and ties the background layout
 * to the figure of the most recently added child. addLayers stacks the background item, background
 * line and background layers under a freeform contents layer, and the contents layer's extent
 * height is passed to the viewer. Adding a child pins its figure at the origin, makes it the
 * background layout's contents and listens for ancestor moves. Removing a child undoes both, and
 * ancestorMoved revalidates the background layer.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.FreeformListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.ILayerManager;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt2.gefext.GraphicalRootEditPart;

public class TaskTreeRootPart extends GraphicalRootEditPart
        implements ILayerManager, AncestorListener {

    @Override
    protected Viewport createViewport() {
        Viewport viewport = super.createViewport();
        viewport.setContentsTracksWidth(true);
        return viewport;
    }

    @Override
    protected void addLayers(LayeredPane layeredPane) {
        IFigure backgroundItemLayer = new Layer();
        backgroundItemLayer.setLayoutManager(new XYLayout());
        // The layered pane paints layers in the order they are added, so each later layer draws
        // over the earlier ones and the contents end up on top.
        layeredPane.add(backgroundItemLayer, TaskTreeViewer.LAYER_BACKGROUND_ITEM);
        IFigure backgroundLineLayer = new Layer();
        backgroundLineLayer.setLayoutManager(new XYLayout());
        layeredPane.add(backgroundLineLayer, TaskTreeViewer.LAYER_BACKGROUND_LINE);
        IFigure backgroundLayer = new Layer();
        backgroundLayer.setLayoutManager(new BackgroundLayout());
        layeredPane.add(backgroundLayer, GEF.LAYER_BACKGROUND);

        // keeps the viewer height in sync with the contents extent
        final FreeformLayer contentsLayer = new FreeformLayer();
        contentsLayer.setLayoutManager(new FreeformLayout());
        layeredPane.add(contentsLayer, GEF.LAYER_CONTENTS);
        contentsLayer.addFreeformListener(new FreeformListener() {
            public void notifyFreeformExtentChanged() {
                // Copying into a new Rectangle leaves the layer's own extent object untouched.
                Rectangle bounds = new Rectangle(
                        contentsLayer.getFreeformExtent());
                ((TaskTreeViewer) getViewer()).setHeight(bounds.height);
            }
        });
    }

    @Override
    protected void addChildView(IPart child, int index) {
        super.addChildView(child, index);

        IFigure contentsFigure = ((IGraphicalPart) child).getFigure();
        // A width and height of -1 make the layout use the figure's preferred size, placed at 0,0.
        getContentPane().setConstraint(contentsFigure,
                new Rectangle(0, 0, -1, -1));

        contentsFigure.addAncestorListener(this);

        getBackgroundLayout().setContents(contentsFigure);
    }

    private BackgroundLayout getBackgroundLayout() {
        return (BackgroundLayout) getLayer(GEF.LAYER_BACKGROUND)
                .getLayoutManager();
    }

    @Override
    protected void removeChildView(IPart child) {
        IFigure contentsFigure = ((IGraphicalPart) child).getFigure();

        contentsFigure.removeAncestorListener(this);

        // The contents are cleared only when the removed figure is the current one, so removing
        // any other child leaves the background bound.
        if (contentsFigure == getBackgroundLayout().getContents()) {
            getBackgroundLayout().setContents(null);
        }

        super.removeChildView(child);
    }

    public void ancestorAdded(IFigure ancestor) {
    }

    public void ancestorMoved(IFigure ancestor) {
        // When the contents figure or one of its ancestors moves, the background layer is laid out
        // again to follow it.
        getLayer(GEF.LAYER_BACKGROUND).revalidate();
    }

    public void ancestorRemoved(IFigure ancestor) {
    }

}
