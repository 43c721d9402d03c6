/*
 * Paints one of the map shot action buttons as a filled shape with a centred label. The id picks
 * the shape in drawFigure: "Cancel" gets a rounded left end and a separator line on its right
 * edge, "Save" gets a plain rectangle, and "Copy" gets a rounded right end and a separator on its
 * left edge. When CopyAreaFeedback places them in that order, the three read as one bar.
 * paintFigure draws the shape first and the text on top. setHover switches the fill to a lighter
 * alpha and repaints. layout places the button by shifting its preferred rectangle by the parent's
 * origin.
 */
package org.fenbevo.ui.internal.mapshot;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.draw2d.graphics.GraphicsUtils;
import org.fenbevo.gef.draw2d.graphics.Path;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;

public final class Button extends SizeableImageFigure {
    /**
     * Alpha runs from 0 to 255, so this is fully opaque. It is the normal fill, and it is restored
     * after each fill so that separators and text are never dimmed by hover.
     */
    private static final int HIGHTLIGHT_ALPHA = 255;

    /**
     * Partial alpha used only for the filled shape while the pointer hovers.
     */
    private static final int HOVERLIGHT_ALPHA = 140;

    private static final int PREFERRED_WIDTH = 68;

    private static final int PREFERRED_HEIGHT = 28;

    /**
     * Position relative to the parent. When it is null, layout leaves the bounds unchanged.
     */
    private Rectangle prefBounds;

    private String text;

    private String id;

    private boolean isHover = false;

    /**
     * Written by getTextSize on every paint and never read back, so nothing is reused between
     * paints.
     */
    private Dimension textSize = null;

    /**
     * One point shared by every button and overwritten by each drawText call. Only its value
     * within a single call matters.
     */
    private static final Point TEXT_LOC = new Point();

    private static final Dimension rectBound = new Dimension(PREFERRED_WIDTH,
            PREFERRED_HEIGHT);

    private static final Color FILL_COLOR = ColorUtils.getColor("#D8D8D8"); //$NON-NLS-1$

    private static final Color SEPORATE_COLOR = ColorUtils.getColor("#7F7F7F"); //$NON-NLS-1$

    private static final Color TEXT_COLORr = ColorUtils.getColor("#4A4A4A"); //$NON-NLS-1$

    public Button(String id, String text, Rectangle prefBounds) {
        setAlpha(HIGHTLIGHT_ALPHA);
        // The preferred size follows prefBounds when one is given, else 68x28. The actual size
        // always starts at 68x28 until layout sets real bounds.
        setPreferredSize(prefBounds == null ? rectBound : prefBounds.getSize());
        setSize(rectBound);
        setCursor(Cursors.HAND);
        setOpaque(false);
        this.id = id;
        this.text = text;
        // A copy made with the copy constructor, so later changes to the caller's rectangle do not
        // move the button.
        this.prefBounds = prefBounds == null ? null : new Rectangle(prefBounds);
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        drawFigure(graphics);
        drawText(graphics);
    }

    private void drawFigure(Graphics graphics) {
        // Exact, case-sensitive match. Any other id draws no shape, only the text.
        if (id.equals("Cancel"))//$NON-NLS-1$
            drawCancelFigure(graphics);
        else if (id.equals("Save"))//$NON-NLS-1$
            drawSaveFigure(graphics);
        else if (id.equals("Copy"))//$NON-NLS-1$
            drawCopyFigure(graphics);
    }

    private void drawCancelFigure(Graphics graphics) {
        Path shape = new Path(Display.getCurrent());
        graphics.setAlpha(HIGHTLIGHT_ALPHA);
        if (isHover()) {
            graphics.setAlpha(HOVERLIGHT_ALPHA);
        }
        graphics.setBackgroundColor(FILL_COLOR);
        graphics.setAntialias(SWT.ON);

        Rectangle rect = getBounds();
        // The path below is built in button-local coordinates. The translation is undone before
        // returning.
        graphics.translate(rect.x, rect.y);

        shape.moveTo((float) (rect.height / 2.0), rect.height);
        // With 68x28 bounds, the arc box is (0,0,28,28): start 90 and sweep 180 trace the left
        // half circle from top to bottom. The lines from x=14 to x=67 close the body.
        shape.addArc(new Rectangle(0, 0, rect.height, rect.height), 90, 180);
        shape.moveTo((float) (rect.height / 2.0), 0);
        shape.lineTo(rect.width - 1, 0);
        shape.lineTo(rect.width - 1, rect.height);
        shape.lineTo((float) (rect.height / 2.0), rect.height);

        graphics.fillPath(shape);

        // Back to full alpha so the separator stays solid even while hovered.
        graphics.setAlpha(HIGHTLIGHT_ALPHA);

        graphics.setForegroundColor(SEPORATE_COLOR);
        graphics.drawLine(rect.width - 1, 0, rect.width - 1, rect.height);

        graphics.translate(-rect.x, -rect.y);

        shape.dispose();
    }

    private void drawSaveFigure(Graphics graphics) {
        Path shape = new Path(Display.getCurrent());
        // The rectangle uses absolute bounds, so this shape needs no translate and undo.
        shape.addRectangle(getBounds());

        graphics.setAlpha(HIGHTLIGHT_ALPHA);
        graphics.setAntialias(SWT.ON);
        if (isHover()) {
            graphics.setAlpha(HOVERLIGHT_ALPHA);
        }
        graphics.setBackgroundColor(FILL_COLOR);
        graphics.fillPath(shape);

        shape.dispose();
    }

    private void drawCopyFigure(Graphics graphics) {
        Rectangle rect = getBounds();
        graphics.translate(rect.x, rect.y);
        graphics.setAlpha(HIGHTLIGHT_ALPHA);
        graphics.setAntialias(SWT.ON);
        Path shape = new Path(Display.getCurrent());

        /**
         * the left edge starts at 1 instead of 0 to avoid a gap at the
         * separator line
         */
        float circleX = (float) (rect.width - rect.height / 2.0);
        // circleX is the centre of the right half circle. For 68x28 it is 68-14=54, with an arc
        // box from x=40 to 68, start 270 and sweep 180.
        shape.moveTo(circleX, rect.height);
        shape.addArc(new Rectangle(rect.width - rect.height, 0, rect.height,
                rect.height), 270, 180);
        shape.moveTo(circleX, 0);
        shape.lineTo(1, 0);
        shape.lineTo(1, rect.height);
        shape.lineTo(circleX, rect.height);

        if (isHover()) {
            graphics.setAlpha(HOVERLIGHT_ALPHA);
        }
        graphics.setBackgroundColor(FILL_COLOR);

        graphics.fillPath(shape);

        graphics.setAlpha(HIGHTLIGHT_ALPHA);

        graphics.setForegroundColor(SEPORATE_COLOR);
        // The separator sits in column 0, where this button meets Save's right side.
        graphics.drawLine(0, 0, 0, rect.height);

        graphics.translate(-rect.x, -rect.y);
        shape.dispose();
    }

    private void drawText(Graphics graphics) {
        Rectangle rect = getBounds();
        Dimension textSize = getTextSize();
        // Centring example: bounds x=0 and width 68 with text width 30 give x = 0+34-15 = 19.
        // Height is centred the same way.
        TEXT_LOC.x = rect.x + rect.width / 2 - textSize.width / 2;
        TEXT_LOC.y = rect.y + rect.height / 2 - textSize.height / 2;
        graphics.setAntialias(SWT.ON);
        graphics.setTextAntialias(SWT.ON);
        graphics.setFont(getDefinedFont());
        graphics.setAlpha(HIGHTLIGHT_ALPHA);
        graphics.setBackgroundColor(getBackgroundColor());
        graphics.setForegroundColor(TEXT_COLORr);
        graphics.drawText(getText(), TEXT_LOC.x, TEXT_LOC.y);
    }

    public Font getDefinedFont() {
        // One font at height 10 is used both to measure and to draw, so the centring in drawText
        // matches the drawn text.
        return FontUtils.getNewHeight(getFont(), 10);
    }

    public void layout(Rectangle parentBounds) {
        // parentBounds must be non-null whenever prefBounds is set. Example: prefBounds at (10,5)
        // in a parent at (100,200) gives bounds at (110,205) with the preferred size.
        if (prefBounds != null) {
            Rectangle bounds = prefBounds.getTranslated(parentBounds.x,
                    parentBounds.y);
            setBounds(bounds);
        }
    }

    public String getText() {
        // Assert throws if text is null, which would surface during painting.
        Assert.isNotNull(text);
        return text;
    }

    private Dimension getTextSize() {
        textSize = GraphicsUtils.getAdvanced().getTextSize(getText(),
                getDefinedFont());
        return textSize;
    }

    public void setHover(boolean isHover) {
        this.isHover = isHover;
        // The repaint makes the alpha change visible right away rather than on the next unrelated
        // paint.
        repaint();
    }

    /**
     * Boxed Boolean; the draw methods unbox it in their if checks.
     */
    public Boolean isHover() {
        return isHover;
    }
}
