/*
 * Root edit part for the task bar viewer. It stacks the viewer's layers in a fixed order: shadow,
 * background with two pinned corner figures, line, dependencies, contents, feedback, timeline and
 * handles. Through getAdapter it exposes the dependency router and connection manager, and the
 * topic, workbook and sheet taken from the viewer input. Each child figure added as a view becomes
 * the contents tracked by the background layout. The part listens for that figure's ancestor moves
 * and relayouts the background layer so it follows the contents.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt2.gefext.FreeformRootEditPart;
import org.fenbevo.ui.gantt2.gefext.IConnectionManager;
import org.fenbevo.ui.gantt2.gefext.IConnectionRouter;

public class TaskBarRootPart extends FreeformRootEditPart
        implements AncestorListener {

    /**
     * Contents layout whose vertical origin is 0 for every container and client area.
     */
    private static class ContentsLayout
            extends OffsetVerticalToolbarLayout {
        protected int getVerticalOrigin(IFigure container, Rectangle clientArea) {
            return 0;
        }
    }

    private IConnectionRouter dependencyRouter = new DependencyPathRouter();

    /**
     * The connection manager gets this part twice plus the same router instance that getAdapter
     * returns, so both callers share one router.
     */
    private IConnectionManager connectionManager = new DependencyConnectionManager(
            this, this, dependencyRouter);

    /**
     * The LayeredPane paints layers added later above earlier ones, so this order is the z-order:
     * the handle layer is topmost and the background shadow is bottommost.
     */
    protected void addLayers(LayeredPane layeredPane) {
        layeredPane.add(new ShadowAndLineLayer(),
                TaskBarViewer.LAYER_BACKGROUND_SHADOW);
        layeredPane.add(createBackgroundLayer(), GEF.LAYER_BACKGROUND);
        layeredPane.add(new ShadowAndLineLayer(),
                TaskBarViewer.LAYER_BACKGROUND_LINE);
        layeredPane.add(new FreeformLayer(), TaskBarViewer.LAYER_DEPENDENCIES);
        layeredPane.add(createContentsLayer(), GEF.LAYER_CONTENTS);
        layeredPane.add(new FreeformLayer(), GEF.LAYER_FEEDBACK);
        layeredPane.add(new ShadowAndLineLayer(),
                TaskBarViewer.LAYER_TIMELINE);
        layeredPane.add(new FreeformLayer(), GEF.LAYER_HANDLE);
    }

    /**
     * Two empty figures are added with the top-left and top-right constraints of
     * TaskBarBackgroundLayout.
     */
    private IFigure createBackgroundLayer() {
        IFigure layer = new FreeformLayer();
        layer.setLayoutManager(new TaskBarBackgroundLayout());
        layer.add(createPinFigure(),
                TaskBarBackgroundLayout.CONSTRAINT_TOP_LEFT);
        layer.add(createPinFigure(),
                TaskBarBackgroundLayout.CONSTRAINT_TOP_RIGHT);
        return layer;
    }

    private IFigure createPinFigure() {
        return new Figure();
    }

    private Layer createContentsLayer() {
        FreeformLayer layer = new FreeformLayer();
        layer.setLayoutManager(new ContentsLayout());
        return layer;
    }

    /**
     * The topic, workbook and sheet cases cast the viewer input to ITopic, so they require the
     * input to be a topic or they throw ClassCastException.
     */
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        if (adapter == IConnectionRouter.class)
            return dependencyRouter;
        if (adapter == IConnectionManager.class)
            return connectionManager;
        if (adapter == ITopic.class)
            return getViewer().getInput();
        if (adapter == IWorkbook.class)
            return ((ITopic) getViewer().getInput()).getOwnedWorkbook();
        if (adapter == ISheet.class)
            return ((ITopic) getViewer().getInput()).getOwnedSheet();
        return super.getAdapter(adapter);
    }

    /**
     * The child must be an IGraphicalPart. Its figure replaces any earlier contents of the
     * background layout. The cast in getBackgroundLayout requires the background layer's layout to
     * be a BackgroundLayout.
     */
    @Override
    protected void addChildView(IPart child, int index) {
        super.addChildView(child, index);
        IFigure contentsFigure = ((IGraphicalPart) child).getFigure();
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
        // Contents are cleared only when they belong to this child, so removing some other child
        // leaves the current contents in place.
        if (contentsFigure == getBackgroundLayout().getContents()) {
            getBackgroundLayout().setContents(null);
        }
        super.removeChildView(child);
    }

    public void ancestorAdded(IFigure ancestor) {
    }

    /**
     * Revalidating makes the background layout run again against the contents figure's new
     * position.
     */
    public void ancestorMoved(IFigure ancestor) {
        getLayer(GEF.LAYER_BACKGROUND).revalidate();
    }

    public void ancestorRemoved(IFigure ancestor) {
    }

}
