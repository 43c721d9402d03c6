// Host stand-in: the text figure of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

/**
 * A label that shows its text on one line, cut with an ellipsis when it is wider than the figure;
 * its preferred width can be fixed. Its text is drawn by paintText; render style 1 draws it as
 * outlines.
 */
public class RotatableWrapLabel extends Label implements ITextFigure {

    private int prefWidth = -1;

    private int renderStyle = 0;

    public RotatableWrapLabel(int style) {
        setLabelAlignment(PositionConstants.LEFT);
    }

    public RotatableWrapLabel() {
        this(0);
    }

    public RotatableWrapLabel(String text) {
        this(0);
        setText(text);
    }

    public void setRenderStyle(int renderStyle) {
        this.renderStyle = renderStyle;
        repaint();
    }

    public void setSingleLine(boolean singleLine) {
    }

    public void setAbbreviated(boolean abbreviated) {
    }

    public void setPrefWidth(int prefWidth) {
        this.prefWidth = prefWidth;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        Dimension size = super.getPreferredSize(wHint, hHint);
        return prefWidth < 0 ? size : new Dimension(prefWidth, size.height);
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        if (isOpaque())
            graphics.fillRectangle(getBounds());
        Rectangle bounds = getBounds();
        if (getIcon() != null)
            graphics.drawImage(getIcon(), getIconLocation().getTranslated(bounds.x, bounds.y));
        Point location = getTextLocation().getTranslated(bounds.x, bounds.y);
        Dimension size = getSubStringTextSize();
        paintText(graphics, getSubStringText(), location.x, location.y, size.width,
                size.height, getFont());
    }

    protected void paintText(Graphics graphics, String token, float x, float y, float width,
            float height, Font f) {
        graphics.setFont(f);
        if (renderStyle == 1) {
            Path path = new Path(Display.getCurrent());
            try {
                path.addString(token, x, y, f);
                graphics.setBackgroundColor(getForegroundColor());
                graphics.fillPath(path);
            } finally {
                path.dispose();
            }
        } else {
            graphics.drawText(token, (int) x, (int) y);
        }
    }

}
