/*
 * Draws a one-pixel separator line under a task tree item's title row, on the root part's
 * background-line layer. update creates the line on its first call, shows it while the host figure
 * is showing and visible, and places it along the bottom edge of the title layer. A listener on
 * the title layer keeps the line there when that layer moves. dispose removes both the line and
 * the listener.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.ui.gantt2.viewer.Colors;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;

public class BackgroundLineManager extends BackgroundManager {

    private IFigure backgroundLine;

    private FigureListener listener;

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.BackgroundManager#update()
     */
    public void update() {
        if (backgroundLine == null) {
            createFigure();
        }
        IFigure titleLayer = host.getTitleLayer();
        Rectangle r = new Rectangle(titleLayer.getBounds());
        backgroundLine.setVisible(host.getFigure().isShowing()
                && host.isHostFigureVisible());

        // The line lies on the last pixel row of the title layer. A title at y 20 with height 24
        // and widths summing to 300 gives bounds (0, 43, 301, 1).
        backgroundLine.setBounds(new Rectangle(0, r.y + r.height - 1, host
                .getWidthsSupport().sum() + 1, 1));
    }

    private void createFigure() {
        // A Label with a LineBorder in the split color draws the line, so a height of one pixel is
        // enough.
        backgroundLine = new Label();
        backgroundLine.setBorder(new LineBorder());
        backgroundLine.setForegroundColor(Colors.split());
        getTargetLayer().add(backgroundLine);
        addFigureListener();
    }

    /**
     * Keeps the line at the bottom of the title layer when it moves.
     */
    private void addFigureListener() {
        listener = new FigureListener() {

            public void figureMoved(IFigure source) {
                Rectangle r = new Rectangle(host.getTitleLayer().getBounds());
                // Moves are skipped while the line is hidden; the next update call sets its bounds
                // anyway.
                if (backgroundLine != null && backgroundLine.isVisible()) {
                    backgroundLine.setBounds(new Rectangle(0, r.y + r.height
                            - 1, host.getWidthsSupport().sum() + 1, 1));
                    backgroundLine.revalidate();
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
        // The listener is added together with the line, so both are removed only when the line
        // exists.
        if (backgroundLine != null) {
            getTargetLayer().remove(backgroundLine);
            host.getTitleLayer().removeFigureListener(listener);
            backgroundLine = null;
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
                TaskTreeViewer.LAYER_BACKGROUND_LINE);
    }

}
