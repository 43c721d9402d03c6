/*
 * Draws a filled rectangle behind a task tree item's title row, on the root part's background-item
 * layer. update creates the rectangle on its first call. It shows the rectangle only while the
 * host figure is showing, the host figure is visible and the chevron is visible, and sizes it to
 * the title layer. A listener on the title layer resizes it whenever that layer moves. dispose
 * removes both the figure and the listener.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.ui.gantt2.viewer.Colors;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;

public class BackgroundFigureManager extends BackgroundManager {

    private IFigure backgroundFigure;

    private FigureListener listener;

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.BackgroundManager#update()
     */
    public void update() {
        if (backgroundFigure == null) {
            createFigure();
        }
        IFigure titleLayer = host.getTitleLayer();
        Rectangle r = new Rectangle(titleLayer.getBounds());
        backgroundFigure
                .setVisible(host.getFigure().isShowing()
                        && host.isHostFigureVisible()
                        && host.isChevronVisible());
        // The rectangle starts at x 0, is as wide as the summed widths plus one, and sits inside
        // the title row, one pixel below its top and two pixels above its bottom. A title at y 20
        // with height 24 and widths summing to 300 gives bounds (0, 21, 301, 21).
        backgroundFigure.setBounds(new Rectangle(0, r.y + 1, host
                .getWidthsSupport().sum() + 1, r.height - 3));
    }

    private void createFigure() {
        backgroundFigure = new RectangleFigure();
        backgroundFigure.setForegroundColor(Colors.taskTreeParentTopic());
        backgroundFigure.setBackgroundColor(Colors.taskTreeParentTopic());
        getTargetLayer().add(backgroundFigure);
        addFigureListener();
    }

    /**
     * Keeps the background bounds in sync with the title layer when it moves.
     */
    private void addFigureListener() {
        listener = new FigureListener() {

            public void figureMoved(IFigure source) {
                Rectangle r = new Rectangle(host.getTitleLayer().getBounds());
                // Moves are skipped while the rectangle is hidden; the next update call sets its
                // bounds anyway.
                if (backgroundFigure != null && backgroundFigure.isVisible()) {
                    backgroundFigure.setBounds(new Rectangle(0, r.y + 1, host
                            .getWidthsSupport().sum() + 1, r.height - 3));
                    backgroundFigure.revalidate();
                }
            }
        };
        host.getTitleLayer().addFigureListener(listener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.BackgroundManager#dispose()
     */
    public void dispose() {
        // The listener exists only after the figure has been created, so both are removed under
        // the same null check.
        if (backgroundFigure != null) {
            getTargetLayer().remove(backgroundFigure);
            host.getTitleLayer().removeFigureListener(listener);
            backgroundFigure = null;
        }
        super.dispose();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.BackgroundManager#doGetTargetLayer()
     */
    protected Layer doGetTargetLayer() {
        return getRootPart(host).getLayer(
                TaskTreeViewer.LAYER_BACKGROUND_ITEM);
    }

}
