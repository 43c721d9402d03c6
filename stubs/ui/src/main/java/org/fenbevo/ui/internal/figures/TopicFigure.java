// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;

/**
 * The figure of a topic, drawn with its main alpha (255: opaque).
 */
public class TopicFigure extends Figure {

    private int mainAlpha = 255;

    public void setMainAlpha(int alpha) {
        this.mainAlpha = alpha;
        repaint();
    }

    @Override
    public void paint(Graphics graphics) {
        graphics.setAlpha(mainAlpha);
        super.paint(graphics);
    }

}
