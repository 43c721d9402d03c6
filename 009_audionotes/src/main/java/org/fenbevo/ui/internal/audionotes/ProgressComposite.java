/*
 * Draws a horizontal progress slider with draw2d: a slot figure paints the track, split at the
 * selected fraction into a green filled part and a grey remainder, and a small grey image block
 * sits on the track as the thumb. The selection holds the fraction as a Double, which the slot
 * reads on every paint. layoutFigures and resetProgress size the slot and place the block on it.
 * Canvas clicks go through the superclass handling and then fire a post-selection event with the
 * resulting selection.
 */
package org.fenbevo.ui.internal.audionotes;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.ui.viewers.SWTUtils;
import org.fenbevo.ui.viewers.SliderViewer;

public class ProgressComposite extends SliderViewer implements
        AudioNotesViewerPage.ContentComposite {

    /**
     * Pixel size of the grey thumb image built in createBlockFigure.
     */
    private static final int BLOCK_HEIGHT = 15;

    private static final int BLOCK_WIDTH = 8;

    /**
     * Track height in pixels; layoutFigures centres the track vertically in the canvas client
     * area.
     */
    private static final int SLOT_HEIGHT = 8;

    private class SlotFigure extends Figure {

        final RGB LEFT_BACKGROUND = new RGB(0x58, 0xd6, 0x3a);

        final RGB RIGHT_BACKGROUND = new RGB(0xdc, 0xd9, 0xd5);

        private SliderViewer viewer;

        public SlotFigure(SliderViewer viewer) {
            this.viewer = viewer;
        }

        /**
         * The hit area reaches 5 pixels above and below the thin track so clicks just off it still
         * count; x is not widened.
         */
        public boolean containsPoint(int x, int y) {
            Rectangle r = getBounds();
            if (y >= r.y - 5 && y < r.y + r.height + 5 && x >= r.x
                    && x < r.x + r.width) {
                return true;
            }
            return false;
        }

        @Override
        protected void paintFigure(Graphics graphics) {

            IStructuredSelection selection = (IStructuredSelection) viewer
                    .getSelection();
            // The first selection element must be a Double fraction; a null or other type fails
            // here.
            Double rate = (Double) selection.getFirstElement();

            Color preBackground = graphics.getBackgroundColor();
            Color preForeground = graphics.getForegroundColor();
            // Alpha used for the outline stroke only; the fills use 144 when the control is
            // missing, disposed or disabled, else 255.
            int alpha = 96;
            graphics.setAntialias(SWT.ON);
            if (viewer.getControl() == null
                    || viewer.getControl().isDisposed()
                    || !viewer.getControl().isEnabled()) {
                graphics.setAlpha(144);
            } else {
                graphics.setAlpha(255);
            }

            Rectangle r = getBounds();

            // Paths and Colors are native resources, so each paint creates them and disposes them
            // at the end.
            Path leftShape = new Path(Display.getCurrent());
            Path rightShape = new Path(Display.getCurrent());
            Path clientAreaPath = new Path(Display.getDefault());
            // Example: width 200 and rate 0.25 give a 50-pixel green part, and the grey part
            // starts 50 pixels in with width 149.
            int selectionWidth = (int) (r.width * rate);
            SWTUtils.addRoundedRectangle(leftShape, r.x, r.y, selectionWidth,
                    r.height - 1, 0.0f);
            SWTUtils.addRoundedRectangle(rightShape, r.x + selectionWidth, r.y,
                    r.width - selectionWidth - 1, r.height - 1, 0.0f);
            // Width and height are one less than the bounds so the outline stroke stays inside the
            // figure.
            SWTUtils.addRoundedRectangle(clientAreaPath, r.x, r.y, r.width - 1,
                    r.height - 1, 0.0f);

            Color leftColor = new Color(Display.getDefault(), LEFT_BACKGROUND);
            graphics.setBackgroundColor(leftColor);
            graphics.fillPath(leftShape);

            Color rightColor = new Color(Display.getDefault(),
                    RIGHT_BACKGROUND);

            graphics.setBackgroundColor(rightColor);
            graphics.fillPath(rightShape);

            graphics.setAlpha(alpha);
            graphics.setForegroundColor(rightColor);
            graphics.drawPath(clientAreaPath);

            // Restores the caller's colors so figures painted later with the same Graphics keep
            // them.
            graphics.setBackgroundColor(preBackground);
            graphics.setForegroundColor(preForeground);

            leftShape.dispose();
            rightShape.dispose();
            clientAreaPath.dispose();

            leftColor.dispose();
            rightColor.dispose();
        }
    }

    private final class BlockFigure extends ImageFigure {

        private SliderViewer viewer;

        public BlockFigure(SliderViewer viewer) {
            this.viewer = viewer;
        }

        protected void paintFigure(Graphics graphics) {
            graphics.setAntialias(SWT.ON);

            // A missing, disposed or disabled control draws the thumb half transparent.
            if (viewer.getControl() == null
                    || viewer.getControl().isDisposed()
                    || !viewer.getControl().isEnabled()) {
                graphics.setAlpha(128);
            } else {
                graphics.setAlpha(255);
            }
            super.paintFigure(graphics);
        }

    }

    public ProgressComposite(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Wraps a raw value, such as a Double fraction, in a StructuredSelection.
     */
    public void setSelection(Object selection) {
        setSelection(new StructuredSelection(selection));
    }

    protected IFigure createSlotFigure() {
        return new SlotFigure(this);
    }

    /**
     * Each call makes a new image; it is disposed when the control is disposed, not with the
     * figure.
     */
    protected IFigure createBlockFigure() {
        ImageFigure imageFigure = new BlockFigure(this);
        final Image image = new Image(getControl().getDisplay(), BLOCK_WIDTH,
                BLOCK_HEIGHT);
        GC gc = new GC(image);
        gc.setBackground(ColorConstants.gray);
        gc.fillRectangle(0, 0, BLOCK_WIDTH, BLOCK_HEIGHT);
        gc.dispose();
        imageFigure.setImage(image);
        getControl().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });
        return imageFigure;
    }

    protected void layoutFigures(FigureCanvas fc) {
        Rectangle r = new Rectangle(fc.getViewport().getClientArea());
        Dimension size = getBlockFigure().getPreferredSize();
        // The slot is inset by half the block width on each side, so the block centre can reach
        // both ends with the block still inside the canvas.
        Rectangle b = new Rectangle(r.x + size.width / 2, r.y
                + (r.height - SLOT_HEIGHT) / 2, r.width - size.width,
                SLOT_HEIGHT);
        // Example: client area 0,0 300x31 and an 8x15 block give slot 4,11 292x8; fraction 0.5
        // gives x 150 and y 15, so the block bounds are 146,8 8x15.
        int x = (int) (b.x + b.width * getSelectionPortion());
        int y = b.y + b.height - b.height / 2;
        Rectangle b2 = new Rectangle(x - size.width / 2, y - size.height / 2,
                size.width, size.height);

        getSlotFigure().setBounds(b);
        getBlockFigure().setBounds(b2);
    }

    /**
     * Sets the slot bounds to its own client area and moves the block to x 0, centred on the slot;
     * the selection is left unchanged.
     */
    public void resetProgress() {
        Dimension size = getBlockFigure().getPreferredSize();
        Rectangle b = new Rectangle(getSlotFigure().getClientArea());
        int y = b.y + b.height / 2;
        Rectangle b2 = new Rectangle(0, y - size.height / 2, size.width,
                size.height);

        getSlotFigure().setBounds(b);
        getBlockFigure().setBounds(b2);
    }

    protected boolean handleCanvasSelection(int x, int y) {
        boolean result = super.handleCanvasSelection(x, y);
        // Fires whatever the superclass returned, so listeners hear the selection after every
        // canvas click.
        firePostSelectionChanged(new SelectionChangedEvent(this,
                getSelection()));
        return result;
    }

}
