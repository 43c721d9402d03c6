/*
 * A draw2d label painted at a set alpha with antialiasing. An opaque background is filled as a
 * rounded rectangle whose corner size is cornerDimensions.
 */
package org.fenbevo.ui.internal.mapshot;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * A label painted at an alpha, its background (when opaque) with rounded corners.
 */
public class TransparentCornerLabel extends Label {

    /**
     * Passed to Graphics.setAlpha, where 255 paints fully opaque.
     */
    private int alpha = 255;

    private int cornerDimensions = 0;

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        repaint();
    }

    public void setCornerDimensions(int cornerDimensions) {
        this.cornerDimensions = cornerDimensions;
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        Rectangle bounds = getBounds();
        graphics.setAlpha(alpha);
        graphics.setAntialias(SWT.ON);
        if (isOpaque())
            graphics.fillRoundRectangle(bounds, cornerDimensions, cornerDimensions);
        // The text location is relative to the figure, so the origin moves to the bounds' corner
        // for drawText and back afterwards, which keeps later painting unshifted.
        graphics.translate(bounds.x, bounds.y);
        graphics.drawText(getSubStringText(), getTextLocation());
        graphics.translate(-bounds.x, -bounds.y);
    }

}
