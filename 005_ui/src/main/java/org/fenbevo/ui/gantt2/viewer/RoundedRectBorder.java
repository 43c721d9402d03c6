/*
 * Background that fills a rounded rectangle in the timeline label border color behind a figure
 * padded by insets 1, 6, 1, 8. The fill starts 16 pixels left of the paint area but is clipped to
 * it, so only the right end shows rounded corners. The previous clip is restored afterwards.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class RoundedRectBorder extends AbstractBackground {

    private static final Insets INSETS = new Insets(1, 6, 1, 8);

    public Insets getInsets(IFigure figure) {
        return INSETS;
    }

    public void paintBackground(IFigure figure, Graphics graphics,
            Insets insets) {
        super.paintBackground(figure, graphics, insets);

        Rectangle r = getPaintRectangle(figure, insets);

        Rectangle RECT = new Rectangle();
        RECT = graphics.getClip(RECT);

        graphics.clipRect(r);

        graphics.setBackgroundColor(Colors.timelineLabelBorder());
        r.x -= 16;
        r.width += 16;
        graphics.fillRoundRectangle(r, 16, 16);

        graphics.setClip(RECT);
    }

}
