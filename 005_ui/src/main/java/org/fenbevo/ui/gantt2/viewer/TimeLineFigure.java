package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * The vertical line that marks the present moment across the task bars; its viewer sets its x
 * and height and gives it bounds one pixel wide.
 */
public class TimeLineFigure extends Figure {

    private int x;

    private int height;

    public TimeLineFigure(Color color) {
        setForegroundColor(color);
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        Rectangle r = getBounds();
        graphics.drawLine(r.x, r.y, r.x, r.y + height);
    }

}
