/*
 * Draws the map shot selection: a border rectangle with a translucent fill, plus point handles,
 * both reading one shared bounds provider. Each update refreshes both children and moves the size
 * label. While moving, it also repositions the Cancel, Save and Copy buttons. It then passes the
 * zoom-scaled area to an optional highlight service, whose earlier area is saved on attach and
 * restored on swap or removal. The buttons and size label live in MapShotTemporaryStorage, so they
 * outlast a single feedback. Layers and the viewer come from the active workbench editor and are
 * null unless that editor is a MindMapEditor.
 */
package org.fenbevo.ui.internal.mapshot;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.service.BendPointsFeedback;
import org.fenbevo.gef.service.CompositeFeedback;
import org.fenbevo.gef.service.IBendPointsFeedback;
import org.fenbevo.gef.service.IRectangleProvider;
import org.fenbevo.gef.service.RectangleFeedback;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.mindmap.IHighlightService;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.resources.ColorUtils;

public class CopyAreaFeedback extends CompositeFeedback implements
        IBendPointsFeedback {

    private RectangleFeedback border;

    private BendPointsFeedback points;

    private IHighlightService highlightService;

    /**
     * The highlight area that the attached service had before this feedback began overwriting it.
     */
    private Rectangle oldSkylight;

    /**
     * Set only around update calls from the move tool. It decides whether update also repositions
     * the buttons.
     */
    private boolean isMoving = false;

    private static final int BUTTON_TOP_MARGIN = 5;

    private MapShotTemporaryStorage mapshotTemporaryStorage;

    public CopyAreaFeedback(MapShotTemporaryStorage mapshotTool) {
        mapshotTemporaryStorage = mapshotTool;
        border = new RectangleFeedback();
        border.setBorderColor(ColorUtils.getColor("#0040f0")); //$NON-NLS-1$
        border.setFillColor(ColorUtils.getColor("#0040f0")); //$NON-NLS-1$
        border.setBorderAlpha(255);
        // This fill alpha is toggled between 64 and 0 by setHighlightService, depending on whether
        // a highlight service is attached.
        border.setFillAlpha(64);

        points = new BendPointsFeedback();
        points.setBorderColor(ColorUtils.getColor("#0040ff")); //$NON-NLS-1$
        points.setFillColor(ColorUtils.getColor("#30a0f0")); //$NON-NLS-1$
        points.setAlpha(255);
        points.setHidePointLength(28);
        points.setPointHeight(7);

        addFeedback(border);
        addFeedback(points);
    }

    public void setHighlightService(IHighlightService service) {
        // Ignoring the same service keeps oldSkylight from being replaced with an area this
        // feedback already changed.
        if (service == highlightService)
            return;

        IHighlightService oldService = highlightService;
        // Gives the outgoing service back its own area before switching.
        if (oldService != null)
            oldService.setHighlightArea(oldSkylight);

        oldSkylight = null;
        highlightService = service;

        if (service != null) {
            // Snapshot taken before update below overwrites the new service's area.
            oldSkylight = service.getHighlightArea();
            border.setFillAlpha(0);
        } else {
            border.setFillAlpha(64);
        }
        update();
    }

    public RectangleFeedback getBorder() {
        return border;
    }

    public BendPointsFeedback getPoints() {
        return points;
    }

    @Override
    public IRectangleProvider getBoundsProvider() {
        return border.getBoundsProvider();
    }

    @Override
    public int getOrientation(Point point) {
        return points.getOrientation(point);
    }

    @Override
    public void setBoundsProvider(IRectangleProvider boundsProvider) {
        border.setBoundsProvider(boundsProvider);
        // Sharing one provider keeps the border and the handles on the same rectangle.
        points.setBoundsProvider(boundsProvider);
    }

    @Override
    public void update() {
        // The children are refreshed first, then the label, buttons and highlight follow.
        super.update();
        if (getBoundsProvider() != null) {
            Rectangle area = getBoundsProvider().getRectangle();
            if (area != null) {
                // Buttons move here only during a drag. The create and resize tools reposition
                // them on mouse-up instead.
                if (isMoving()) {
                    updateButtons();
                }
                updateAreaSizeLabel(area);
                // The area is in unscaled coordinates. At zoom 2, a 100x50 area becomes 200x100,
                // and expand(1,1) makes it 202x102 before it is sent to the highlight service with
                // alpha 128.
                area = getZoomManager().getScaled(area).expand(1, 1);
                if (highlightService != null) {
                    highlightService.setHighlightArea(area, 128);
                }
            }
        }
    }

    private void updateAreaSizeLabel(Rectangle area) {
        Layer feedbackLayer = getLayer(MindMapUI.LAYER_SKYLIGHT);
        if (feedbackLayer == null) {
            return;
        }
        // The label is created once and reused on later calls through the storage.
        TransparentCornerLabel sizeLabel = mapshotTemporaryStorage.getSizeLabel();
        if (sizeLabel == null) {
            sizeLabel = new TransparentCornerLabel();
            sizeLabel.setSize(74, 20);
            sizeLabel.setLabelAlignment(PositionConstants.CENTER);
            sizeLabel.setOpaque(true);
            sizeLabel.setBackgroundColor(ColorUtils.getColor("#D8D8D8")); //$NON-NLS-1$
            sizeLabel.setAlpha(242);
            sizeLabel.setCornerDimensions(4);
            feedbackLayer.add(sizeLabel);
        }
        double scale = 1;
        ScalableFigure scalableLayer = (ScalableFigure) getLayer(GEF.LAYERS_SCALABLE);
        if (scalableLayer != null) {
            scale = scalableLayer.getScale();
        }
        Point topLeft = area.getLocation();
        // The label follows the area's scaled top-left corner, e.g. (40,30) at scale 1.5 gives
        // (60,45).
        int x = (int) (topLeft.x * scale);
        int y = (int) (topLeft.y * scale);

        // place the label above the area when there is room for it
        Viewport viewport = getGraphicalViewer().getCanvas().getViewport();
        if (viewport != null) {
            Rectangle clientArea = viewport.getClientArea();
            // Example with the 20-pixel label: y=45 and a client top of 0 give 45 >= 23, so y
            // becomes 22. Otherwise the label stays at the area's top edge.
            if (y - clientArea.y >= sizeLabel.getSize().height + 3)
                y = y - (sizeLabel.getSize().height + 3);
        }

        sizeLabel.setLocation(new Point(x, y));
        // The text shows the unscaled size, e.g. "100 x 50".
        sizeLabel.setText(area.getSize().width + " x " //$NON-NLS-1$
                + area.getSize().height);
        mapshotTemporaryStorage.setSizeLabel(sizeLabel);
        sizeLabel.revalidate();
    }

    public void updateButtons() {
        // Unlike update, this assumes a bounds provider has been set.
        Rectangle area = getBoundsProvider().getRectangle();
        if (area != null) {
            double scale = 1;
            ScalableFigure scalableLayer = (ScalableFigure) getLayer(GEF.LAYERS_SCALABLE);
            if (scalableLayer != null) {
                scale = scalableLayer.getScale();
            }
            Point bottomRight = area.getBottomRight();
            Button btnCancel = mapshotTemporaryStorage.getEnsureButton("Cancel");//$NON-NLS-1$
            // Cancel starts three Cancel widths left of the scaled bottom-right corner, and each
            // next button follows after its own width. With corner x=300, scale 1 and width 68:
            // Cancel at 96, Save at 164, Copy at 232, ending at 300. The row sits 5 pixels below
            // the area.
            int x = (int) (bottomRight.x * scale - 3 * btnCancel.getSize().width);
            int y = (int) (bottomRight.y * scale) + BUTTON_TOP_MARGIN;
            btnCancel.setLocation(new Point(x, y));
            btnCancel.setVisible(true);

            Button btnSave = mapshotTemporaryStorage.getEnsureButton("Save");//$NON-NLS-1$
            x = x + btnSave.getSize().width;
            btnSave.setLocation(new Point(x, y));
            btnSave.setVisible(true);

            Button btnCopy = mapshotTemporaryStorage.getEnsureButton("Copy");//$NON-NLS-1$
            x = x + btnCopy.getSize().width;
            btnCopy.setLocation(new Point(x, y));
            btnCopy.setVisible(true);
        }
    }

    @Override
    public void removeFromLayer(IFigure layer) {
        super.removeFromLayer(layer);
        // Restores the area captured when the service was attached.
        if (highlightService != null)
            highlightService.setHighlightArea(oldSkylight);
    }

    private Layer getLayer(Object key) {
        IGraphicalViewer viewer = getGraphicalViewer();
        return viewer == null ? null : viewer.getLayer(key);
    }

    private IGraphicalViewer getGraphicalViewer() {
        // Looked up fresh on every call from whichever editor is active at that moment.
        IEditorPart editor = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor instanceof MindMapEditor) {
            // Only a MindMapEditor yields a viewer. Otherwise getLayer returns null and the size
            // label is skipped.
            return ((MindMapEditor) editor).getActivePageInstance().getViewer();
        }
        return null;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public void setMoving(boolean isMoving) {
        this.isMoving = isMoving;
    }
}
