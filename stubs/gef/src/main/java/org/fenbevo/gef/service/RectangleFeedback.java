// Host stand-in: the rectangle feedback of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A filled rectangle with a border line, each in its colour and alpha.
 */
public class RectangleFeedback extends AbstractFeedback {

    private int borderAlpha = 255;

    private int fillAlpha = 255;

    private final IFigure figure = new Figure() {
        protected void paintFigure(Graphics graphics) {
            Rectangle bounds = getBounds();
            if (fillColor != null && fillAlpha > 0) {
                graphics.setAlpha(fillAlpha);
                graphics.setBackgroundColor(fillColor);
                graphics.fillRectangle(bounds);
            }
            if (borderColor != null && borderAlpha > 0) {
                graphics.setAlpha(borderAlpha);
                graphics.setForegroundColor(borderColor);
                graphics.drawRectangle(bounds.getResized(-1, -1));
            }
        }
    };

    protected IFigure getFigure() {
        return figure;
    }

    public void setBorderAlpha(int alpha) {
        this.borderAlpha = alpha;
        figure.repaint();
    }

    public void setFillAlpha(int alpha) {
        this.fillAlpha = alpha;
        figure.repaint();
    }

    public void update() {
        Rectangle bounds = getScaledBounds();
        figure.setVisible(bounds != null);
        if (bounds != null)
            figure.setBounds(bounds);
    }

}
