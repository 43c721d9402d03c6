/*
 * Paints a task's progress in the progress color. A plain task gets a rounded bar inset 3 pixels
 * top and bottom. A task flagged as having children gets a summary shape whose right end and
 * bottom edge depend on the progress width relative to the parent bar's length. setHasChild
 * repaints only on a real change.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

public class ProgressFigure extends Figure {

    private boolean hasChild;

    public void setHasChild(boolean hasChild) {
        if (this.hasChild != hasChild) {
            this.hasChild = hasChild;
            repaint();
        }
    }

    public boolean getHasChild() {
        return hasChild;
    }

    public ProgressFigure() {
        setForegroundColor(Colors.progress());
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        super.paintFigure(graphics);
        // Fill calls use the background color, so it is set to the progress foreground color.
        graphics.setBackgroundColor(graphics.getForegroundColor());
        Rectangle r = getBounds();
        if (hasChild)
            paintStatistics(graphics);
        else {
            graphics.fillRoundRectangle(new Rectangle(r.x, r.y + 3, r.width,
                    r.height - 6), 2, 2);
        }
    }

    /**
     * Paint a statistics indicator whose outline depends on how the progress
     * length compares to the length of the parent task bar.
     * 
     * @param graphics
     */
    private void paintStatistics(Graphics graphics) {
        Rectangle bounds = getBounds();
        Rectangle r = new Rectangle(bounds);
        r.y += 2;
        if (r.width == 0 || r.height == 0)
            return;
        // The parent must be a TaskBarFigure; its length decides which right-end shape is drawn.
        int parentLength = ((TaskBarFigure) getParent()).getLength();
        Path path = new Path(Display.getCurrent());
        try {
            float corner = 0.5f;
            // The top edge sits (HEIGHT - 12) / 2 below r.y, centring a 12-pixel body in the row,
            // and corner shifts points by half a pixel.
            path.moveTo(r.x - corner, r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 - corner);
            path.lineTo(r.x + r.width - corner, r.y + (TaskTreeItemPart.HEIGHT - 12) / 2
                    - corner);
            // With width 6 or less, the right edge ends 12 - width below the top, so width 4 gives
            // 8. With width within 6 of the parent length, it ends 12 - (parentLength - width)
            // below the top, then the shape steps across at depth 6. Otherwise it drops 6 and runs
            // left at that depth to x + 6.
            if (r.width <= 6) {
                path.lineTo(r.x + r.width - corner, r.y + (TaskTreeItemPart.HEIGHT - 12)
                        / 2 + 12 - 6 + (6 - r.width) - corner);
            } else if (r.width > parentLength - 6) {
                path.lineTo(r.x + r.width - corner, r.y + (TaskTreeItemPart.HEIGHT - 12)
                        / 2 + 12 - (parentLength - r.width) + corner);
                path.lineTo(r.x + parentLength - 6 + corner, r.y
                        + (TaskTreeItemPart.HEIGHT - 12) / 2 + 12 - 6 + corner);
                path.lineTo(r.x + 6 + corner, r.y + (TaskTreeItemPart.HEIGHT - 12) / 2
                        + 12 - 6 - corner);
            } else {
                path.lineTo(r.x + r.width - corner, r.y + (TaskTreeItemPart.HEIGHT - 12)
                        / 2 + 12 - 6 + corner);
                path.lineTo(r.x + 6 + corner, r.y + (TaskTreeItemPart.HEIGHT - 12) / 2
                        + 12 - 6 - corner);
            }
            // Every case ends by reaching the full 12-pixel depth at r.x and then climbing back to
            // the start point.
            path.lineTo(r.x - corner, r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 + 12
                    + corner);
            path.lineTo(r.x - corner, r.y + (TaskTreeItemPart.HEIGHT - 12) / 2 - corner);

            graphics.fillPath(path);
        } finally {
            // The SWT Path holds a native resource, so it is disposed even if filling throws.
            path.dispose();
        }
    }

}
