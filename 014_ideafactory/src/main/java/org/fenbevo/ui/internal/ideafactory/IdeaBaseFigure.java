/*
 * Draws an idea as a stack of layers in one layered pane. A content layer paints a rounded box
 * with centred text, and three feedback layers show selection, press and preselection. The
 * feedback layers start hidden and the setters toggle them. Everything paints through an alpha
 * wrapper, so the figure fades as one unit, while the text content keeps its own alpha. The
 * content can be swapped for another figure, and the preferred width is split across grid columns
 * when the figure spans several.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.gef.draw2d.graphics.AlphaGraphics;
import org.fenbevo.gef.draw2d.graphics.GraphicsUtils;
import org.fenbevo.gef.draw2d.graphics.Path;
import org.fenbevo.ui.resources.FontUtils;

public class IdeaBaseFigure extends Figure {
    
    /**
     * Constraint keys under which each layer is stored in the pane; the state getters and setters
     * look layers up by these keys.
     */
    public static Object PRESELECTED = "PRESELECTED"; //$NON-NLS-1$
    public static Object SELECTED = "SELECTED"; //$NON-NLS-1$
    public static Object PRESSED = "PRESSED"; //$NON-NLS-1$
    public static Object CONTENT = "CONTENT"; //$NON-NLS-1$

    /**
     * Overall opacity, default 255, stored as a double and truncated to int at paint time.
     */
    private double alpha = 255;
    
    private LayeredPane pane;

    public IdeaBaseFigure(String text) {
        this();
        setText(text);
    }
    
    public IdeaBaseFigure() {
        pane = new LayeredPane();
        // StackLayout gives the single pane child the whole client area, so every layer covers the
        // same box.
        setLayoutManager(new StackLayout());
        
        setOpaque(false);
        add(pane);
        addLayers();
        // Display.getCurrent is null off the UI thread, so the figure must be built on that
        // thread.
        setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
    }
    
    
    
    /**
     * Layers are appended with index -1, so the content paints first and the feedback layers draw
     * over it, with preselect on top.
     */
    protected void addLayers() {
        addContentLayer();
        addFeedbackLayers();
    }

    protected void addFeedbackLayers() {
        addSelectFeedbackLayer();
        addPressFeedbackLayer();
        addPreselectFeedbackLayer();
    }

    
    protected void addPreselectFeedbackLayer() {
        pane.add(new PreselectFeedbackLayer(), PRESELECTED, -1);
    }
    
    protected void addPressFeedbackLayer() {
        pane.add(new PressFeedbackLayer(), PRESSED, -1);
    }
    
    protected void addSelectFeedbackLayer() {
        pane.add(new SelectFeedbackLayer(), SELECTED, -1);
    }
    
    protected void addContentLayer() {
        pane.add(new IdeaFigure(), CONTENT, -1);
    }
    
    /**
     * After this, getText returns null and setText and setTextAlpha have no effect, because they
     * act only on the built-in content figure.
     */
    public void setContentLayer(IFigure figure) {
        removeOldContent();
        pane.add(figure, CONTENT, -1);
    }

    private void removeOldContent() {
        Layer layer = (Layer) pane.getLayer(CONTENT);
        if (layer != null) {
            pane.remove(layer);
        }
    }
    
    /**
     * Like setContentLayer, but places the layer next to the one stored under sibling, which
     * changes which feedback layers draw above the content.
     */
    public void setContentLayerAfter(Layer layer, Object sibling) {
        removeOldContent();
        pane.addLayerAfter(layer, CONTENT, sibling);
    }
    
    public void setContentLayerBefore(Layer layer, Object sibling) {
        removeOldContent();
        pane.addLayerBefore(layer, CONTENT, sibling);
    }
    
    public IFigure getContent() {
        return pane.getLayer(CONTENT);
    }
    
    public String getText() {
        IFigure content = getContent();
        if (content instanceof IdeaFigure) {
            return ((IdeaFigure) content).getText();
        }
        return null;
    }

    public void setText(String text) {
        IFigure content = getContent();
        if (content instanceof IdeaFigure) {
            ((IdeaFigure) content).setText(text);
        }
    }
    
    /**
     * Only stores the value in the content figure; it takes effect at that figure's next paint.
     */
    public void setTextAlpha(int alpha) {
        IFigure content = getContent();
        if(content instanceof IdeaFigure) {
            ((IdeaFigure) content).setAlpha(alpha);
        }
        
    }

    
    @Override
    public void paint(Graphics graphics) {
        // Every child, feedback layers included, paints through this wrapper, so setAlpha fades
        // the whole idea at once.
        AlphaGraphics ag = new AlphaGraphics(graphics);
        ag.setMainAlpha((int) alpha);
        ag.setAntialias(SWT.ON);
        super.paint(ag);
        ag.dispose();
    }
    
    public void setAlpha(double alpha) {
        this.alpha = alpha;
        repaint();
    }
    
    public double getAlpha() {
        return this.alpha;
    }
    
    /**
     * The layer's visibility is the state itself; this also returns false when an overriding
     * addFeedbackLayers never added the layer.
     */
    public boolean isPreselected() {
        Layer layer = (Layer) pane.getLayer(PRESELECTED);
        if (layer != null && layer.isVisible())
            return true;
        return false;
    }

    public void setPreselected(boolean preselected) {
        Layer layer = (Layer) pane.getLayer(PRESELECTED);
        if (layer != null)
            layer.setVisible(preselected);
    }

    public boolean isSelected() {
        Layer layer = (Layer) pane.getLayer(SELECTED);
        if (layer != null && layer.isVisible())
            return true;
        return false;
    }
    
    public void setSelected(boolean selected) {
        Layer layer = (Layer) pane.getLayer(SELECTED);
        if (layer != null)
            layer.setVisible(selected);
    }

    public boolean isPressed() {
        Layer layer = (Layer) pane.getLayer(PRESSED);
        if (layer != null && layer.isVisible())
            return true;
        return false;
    }

    public void setPressed(boolean pressed) {
        Layer layer = (Layer) pane.getLayer(PRESSED);
        if (layer != null)
            layer.setVisible(pressed);
    }
    
    
    
    /**
     * When the parent's layout gives this figure a GridData spanning several columns, the width is
     * divided by the span: a preferred width of 120 with horizontalSpan 3 becomes 40. A span of 1
     * or less leaves the width unchanged. The copy keeps the superclass's Dimension from being
     * altered in place.
     */
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        Dimension size = super.getPreferredSize(wHint, hHint);
        
        if (getParent() != null) {
            LayoutManager layout = getParent().getLayoutManager();
            if (layout != null) {
                Object constraint = layout.getConstraint(this);
                if (constraint instanceof GridData) {
                    int span = ((GridData) constraint).horizontalSpan;
                    if (span > 1) {
                        size = size.getCopy();
                        size.width = size.width / span;
                    }
                }
            }
        }
                
        return size;
    }

    private class PreselectFeedbackLayer extends Layer {

        public PreselectFeedbackLayer() {
            setVisible(false);
        }

        @Override
        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);
            graphics.setAlpha(128);
            graphics.setForegroundColor(Display.getCurrent()
                    .getSystemColor(SWT.COLOR_DARK_GRAY));
            graphics.setBackgroundColor(Display.getCurrent().getSystemColor(
                    SWT.COLOR_WHITE));
            // Insets the box so the outline stays inside: bounds 0,0,100,40 become 0,0,99,39 and
            // then 1,1,97,37.
            Rectangle bounds = getBounds().getResized(-1, -1).expand(-1, -1);
            graphics.fillRectangle(bounds);
            graphics.drawRectangle(bounds);
        }

    }

    /**
     * Covers the full bounds with a half-transparent black fill and a 5-pixel outline, unlike the
     * other feedback layers, which inset their box.
     */
    private class PressFeedbackLayer extends Layer {

        public PressFeedbackLayer() {
            setVisible(false);
        }

        @Override
        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);
            Rectangle bounds = getBounds();

            graphics.setAlpha(128);
            graphics.setForegroundColor(Display.getCurrent()
                    .getSystemColor(SWT.COLOR_DARK_GRAY));
            graphics.setBackgroundColor(Display.getCurrent().getSystemColor(
                    SWT.COLOR_BLACK));
            graphics.setLineStyle(SWT.LINE_SOLID);
            graphics.setLineWidth(5);
            graphics.setFillRule(SWT.FILL_WINDING);
            graphics.fillRectangle(bounds);
            graphics.drawRectangle(bounds);
        }

    }

    /**
     * Opaque fill in the system list-selection colour, inset like the preselect box; it is added
     * before the press and preselect layers, so those draw over it.
     */
    private class SelectFeedbackLayer extends Layer {

        public SelectFeedbackLayer() {
            setVisible(false);
        }

        @Override
        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);
            Rectangle bounds = getBounds().getResized(-1, -1).expand(-1, -1);
            graphics.setAlpha(255);
            graphics.setForegroundColor(Display.getCurrent()
                    .getSystemColor(SWT.COLOR_GRAY));
            graphics.setBackgroundColor(Display.getCurrent()
                    .getSystemColor(SWT.COLOR_LIST_SELECTION));
            graphics.fillRectangle(bounds);
            graphics.drawRectangle(bounds);
        }
    }
    
    
    private static class IdeaFigure extends Layer {

        private int alpha = 255;
        
        private String text;
        
        private Dimension computedSize;
        
        
        public IdeaFigure() {
            setFont(FontUtils.getRelativeHeight(JFaceResources.DEFAULT_FONT, 1));
            setBorder(new MarginBorder(5, 7, 5, 7));
        }
        
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }
        
        public String getText() {
            return text;
        }
        
        public void setText(String text) {
            this.text = text;
            computedSize = null;
            revalidate();
            repaint();
        }
        
        /**
         * Measured once per text and cached. Later hints do not change the reported size.
         */
        @Override
        public Dimension getPreferredSize(int wHint, int hHint) {
            if (computedSize == null)
                computeSize(wHint, hHint);
            return computedSize;
        }
        
        private void computeSize(int wHint, int hHint) {
            // Null or empty text is measured as an ellipsis, so an empty idea still gets a box.
            // expand adds 10 to the width and 8 to the height: text measuring 50 by 14 gives 60 by
            // 22, kept until setText clears it.
            String computedText = (text == null || "".equals(text)) ? "..." : text; //$NON-NLS-1$ //$NON-NLS-2$
            Dimension size = GraphicsUtils.getAdvanced().getTextSize(computedText, getFont());
            computedSize = size.expand(10, 8);
        }
        
        @Override
        protected void paintFigure(Graphics graphics) {
            super.paintFigure(graphics);
            
            graphics.setAntialias(SWT.ON);
            graphics.setTextAntialias(SWT.ON);
            
            Rectangle bounds = getBounds().getCopy();


            // Corner size scales with the shorter side and is computed in int arithmetic before
            // becoming a float, so a 60 by 22 box gives 154 / 30 = 5.
            final float arcWidth = Math.min(bounds.width,bounds.height) * 7 / 30;

            graphics.setAlpha(alpha);
            graphics.setLineStyle(SWT.LINE_SOLID);

            Path path = new Path(Display.getCurrent());
            // Width and height shrink by one so the right and bottom edges of the outline fall
            // inside the bounds.
            path.addRoundedRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, arcWidth);
            graphics.fillPath(path);
            graphics.drawPath(path);
            path.dispose();
            
            graphics.setForegroundColor(ColorConstants.black);
            graphics.setLineStyle(SWT.LINE_SOLID);
            graphics.setLineWidth(2);
            graphics.setFillRule(SWT.FILL_WINDING);
            graphics.setFont(getFont());
            
            // Unlike the size measurement, null text is drawn as nothing, so an empty idea shows a
            // blank box sized for the ellipsis.
            String drawnText = text == null ? "" : text; //$NON-NLS-1$
            Dimension textSize = GraphicsUtils.getAdvanced().getTextSize(drawnText,getFont());
            Rectangle textLocation = getBounds();
            // Centres the text: in bounds 0,0,60,22, a 50 by 14 text starts at 5,4.
            graphics.drawText(drawnText, textLocation.x + (textLocation.width - textSize.width)/2, textLocation.y + (textLocation.height - textSize.height) / 2);
        }

    }

}
