// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * An image drawn in the centre: at its own size, or fitted to the figure when stretched or
 * constrained.
 */
public class SizeableImageFigure extends ImageFigure {

    private boolean stretched;

    private boolean constrained;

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

    /**
     * A constrained image keeps its aspect ratio: it is scaled down to fit the figure, and up
     * too when stretched.
     */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
        repaint();
    }

    /**
     * Keeps the image this far from the figure's sides.
     */
    public void setMargins(Insets margins) {
        setBorder(new MarginBorder(margins));
    }

    public void setStretched(boolean stretched) {
        this.stretched = stretched;
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        graphics.setAlpha(alpha);
        Image image = getImage();
        if (image == null || !stretched && !constrained) {
            super.paintFigure(graphics);
            return;
        }
        Rectangle area = getClientArea();
        org.eclipse.swt.graphics.Rectangle size = image.getBounds();
        int width = area.width;
        int height = area.height;
        if (constrained) {
            double scale = Math.min((double) area.width / size.width,
                    (double) area.height / size.height);
            if (!stretched)
                scale = Math.min(scale, 1);
            width = (int) (size.width * scale);
            height = (int) (size.height * scale);
        }
        graphics.drawImage(image, 0, 0, size.width, size.height,
                area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width,
                height);
    }

}
