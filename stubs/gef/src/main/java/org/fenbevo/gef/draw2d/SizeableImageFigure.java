// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * An image drawn to the figure's size when stretched, else at its own size in the centre.
 */
public class SizeableImageFigure extends ImageFigure {

    private boolean stretched;

    public SizeableImageFigure(Image image) {
        super(image);
    }

    public void setConstrained(boolean constrained) {
    }

    public void setStretched(boolean stretched) {
        this.stretched = stretched;
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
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
