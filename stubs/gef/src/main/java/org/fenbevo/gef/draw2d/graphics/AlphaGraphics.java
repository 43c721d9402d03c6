// Host stand-in: the alpha graphics of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.graphics;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScaledGraphics;

/**
 * Paints through another Graphics with every alpha multiplied by a main alpha (0-255), so that a
 * figure and its children fade together. It draws at scale 1.
 */
public class AlphaGraphics extends ScaledGraphics {

    private final Graphics graphics;

    private int mainAlpha = 255;

    private int alpha = 255;

    /**
     * The state it starts with is saved, as a figure's painting restores to the saved state
     * after each child; dispose pops it.
     */
    public AlphaGraphics(Graphics graphics) {
        super(graphics);
        this.graphics = graphics;
        pushState();
    }

    public void setMainAlpha(int mainAlpha) {
        this.mainAlpha = mainAlpha;
        setAlpha(alpha);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        super.setAlpha(alpha * mainAlpha / 255);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void fillPath(org.eclipse.swt.graphics.Path path) {
        graphics.fillPath(path);
    }

    @Override
    public void drawPath(org.eclipse.swt.graphics.Path path) {
        graphics.drawPath(path);
    }

}
