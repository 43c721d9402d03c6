/*
 * Paints a timeline tick by filling its bounds, then drawing a vertical line up from the bottom of
 * the client area, with a second line in the shadow color one pixel to the right.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class TickFigure extends OffsetFigure {

    private int majority = 0;

    public int getMajority() {
        return majority;
    }

    public void setMajority(int majority) {
        this.majority = majority;
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        super.paintFigure(graphics);
        graphics.fillRectangle(getBounds());
        Rectangle r = getClientArea();
        int x = r.x;
        int y = r.y + r.height;
        int height = r.height;
        // A majority of -1 gives zero height, so both lines shrink to a single point at the bottom
        // edge.
        if (getMajority() == -1)
            height = 0;
        graphics.drawLine(x, y - height, x, y);
        graphics.setForegroundColor(Colors.timelineTickShadow());
        x += 1;
        graphics.drawLine(x, y - height, x, y);
    }

}
