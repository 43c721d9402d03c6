// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;

/**
 * A filled rectangle whose fill has its own alpha (0-255).
 */
public class SimpleRectangleFigure extends RectangleFigure {

    private int subAlpha = 255;

    public void setSubAlpha(int alpha) {
        this.subAlpha = alpha;
        repaint();
    }

    @Override
    protected void fillShape(Graphics graphics) {
        graphics.setAlpha(subAlpha);
        super.fillShape(graphics);
        graphics.setAlpha(255);
    }

}
