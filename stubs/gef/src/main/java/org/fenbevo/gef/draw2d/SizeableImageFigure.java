// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * An image drawn to the figure's size when stretched, else at its own size in the centre.
 */
public class SizeableImageFigure extends ImageFigure {

    private boolean stretched;

    private int alpha = 255;

    public SizeableImageFigure() {
    }

    public SizeableImageFigure(Image image) {
        super(image);
    }

    /**
     * The image's size, or 0 x 0 without an image.
     */
    public Dimension getImageSize() {
        Image image = getImage();
        if (image == null)
            return new Dimension();
        org.eclipse.swt.graphics.Rectangle bounds = image.getBounds();
        return new Dimension(bounds.width, bounds.height);
    }

    /**
     * The image is drawn at this alpha (0-255).
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        repaint();
    }

    public int getAlpha() {
        return alpha;
    }

    public void setConstrained(boolean constrained) {
    }

    public void setStretched(boolean stretched) {
        this.stretched = stretched;
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        graphics.setAlpha(alpha);
        Image image = getImage();
        if (image == null || !stretched) {
            super.paintFigure(graphics);
            return;
        }
        Rectangle area = getClientArea();
        org.eclipse.swt.graphics.Rectangle size = image.getBounds();
        graphics.drawImage(image, 0, 0, size.width, size.height, area.x, area.y, area.width,
                area.height);
    }

}
