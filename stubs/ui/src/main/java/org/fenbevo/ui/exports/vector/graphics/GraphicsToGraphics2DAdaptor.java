// Host stand-in: the host's draw2d Graphics that draws on a java.awt Graphics2D (for vector
// exports). Plain: solid lines and fills, text, images and paths; no gradients or patterns.
package org.fenbevo.ui.exports.vector.graphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Stack;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.PathData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Coordinates are those of the draw2d figures, with (0, 0) at the top left of the bounds given.
 */
public class GraphicsToGraphics2DAdaptor extends Graphics {

    private static class State {
        AffineTransform transform;
        Shape clip;
        Color foreground;
        Color background;
        Font font;
        int lineWidth;
        int lineStyle;
        int alpha;
        double scale;
    }

    private final Graphics2D g;

    private State state = new State();

    private final Stack<State> states = new Stack<State>();

    public GraphicsToGraphics2DAdaptor(Graphics2D graphics, Rectangle bounds,
            Display display) {
        this.g = graphics;
        g.translate(-bounds.x, -bounds.y);
        g.clip(new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height));
        state.foreground = display.getSystemColor(SWT.COLOR_BLACK);
        state.background = display.getSystemColor(SWT.COLOR_WHITE);
        state.font = display.getSystemFont();
        state.lineWidth = 1;
        state.lineStyle = SWT.LINE_SOLID;
        state.alpha = 255;
        state.scale = 1;
        state.transform = g.getTransform();
        state.clip = g.getClip();
    }

    private State copy(State s) {
        State c = new State();
        c.transform = new AffineTransform(g.getTransform());
        c.clip = g.getClip();
        c.foreground = s.foreground;
        c.background = s.background;
        c.font = s.font;
        c.lineWidth = s.lineWidth;
        c.lineStyle = s.lineStyle;
        c.alpha = s.alpha;
        c.scale = s.scale;
        return c;
    }

    private static java.awt.Color awt(Color color, int alpha) {
        RGB rgb = color.getRGB();
        return new java.awt.Color(rgb.red, rgb.green, rgb.blue, alpha);
    }

    /**
     * Only LINE_DASH and LINE_DOT get a dash pattern here. Every other style, including dash-dot,
     * dash-dot-dot and custom dashes, which draw2d supports, is drawn solid in this stub.
     */
    private void stroke() {
        float[] dash = null;
        if (state.lineStyle == SWT.LINE_DASH)
            dash = new float[] { 6, 3 };
        else if (state.lineStyle == SWT.LINE_DOT)
            dash = new float[] { 1, 2 };
        g.setStroke(new BasicStroke(state.lineWidth, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10, dash, 0));
        g.setColor(awt(state.foreground, state.alpha));
    }

    private void draw(Shape shape) {
        stroke();
        g.draw(shape);
    }

    private void fill(Shape shape) {
        g.setColor(awt(state.background, state.alpha));
        g.fill(shape);
    }

    private static java.awt.Polygon polygon(PointList points) {
        java.awt.Polygon p = new java.awt.Polygon();
        for (int i = 0; i < points.size(); i++) {
            p.addPoint(points.getPoint(i).x, points.getPoint(i).y);
        }
        return p;
    }

    private static GeneralPath toAwt(Path path) {
        PathData data = path.getPathData();
        GeneralPath result = new GeneralPath();
        int p = 0;
        for (byte type : data.types) {
            float[] pt = data.points;
            switch (type) {
            case SWT.PATH_MOVE_TO:
                result.moveTo(pt[p], pt[p + 1]);
                p += 2;
                break;
            case SWT.PATH_LINE_TO:
                result.lineTo(pt[p], pt[p + 1]);
                p += 2;
                break;
            case SWT.PATH_QUAD_TO:
                result.quadTo(pt[p], pt[p + 1], pt[p + 2], pt[p + 3]);
                p += 4;
                break;
            case SWT.PATH_CUBIC_TO:
                result.curveTo(pt[p], pt[p + 1], pt[p + 2], pt[p + 3], pt[p + 4], pt[p + 5]);
                p += 6;
                break;
            case SWT.PATH_CLOSE:
                result.closePath();
                break;
            }
        }
        return result;
    }

    private java.awt.Font awtFont() {
        FontData data = state.font.getFontData()[0];
        int style = ((data.getStyle() & SWT.BOLD) != 0 ? java.awt.Font.BOLD : 0)
                | ((data.getStyle() & SWT.ITALIC) != 0 ? java.awt.Font.ITALIC : 0);
        return new java.awt.Font(data.getName(), style, data.getHeight());
    }

    /**
     * Each pixel is looked up in the palette and gets only the per-pixel alpha data. A transparent
     * pixel colour or a global alpha in the ImageData is not applied, unlike SWT's own image
     * drawing, so those pixels come out opaque.
     */
    private static BufferedImage toAwt(ImageData data) {
        BufferedImage result = new BufferedImage(data.width, data.height,
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                int alpha = data.alphaData != null ? data.getAlpha(x, y) : 255;
                result.setRGB(x, y, alpha << 24 | rgb.red << 16 | rgb.green << 8 | rgb.blue);
            }
        }
        return result;
    }

    public void clipRect(Rectangle r) {
        g.clip(new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }

    public void setClip(Rectangle r) {
        g.setClip(new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }

    public Rectangle getClip(Rectangle rect) {
        java.awt.Rectangle r = g.getClipBounds();
        if (r != null)
            rect.setBounds(new Rectangle(r.x, r.y, r.width, r.height));
        return rect;
    }

    public void dispose() {
        states.clear();
    }

    public void drawArc(int x, int y, int w, int h, int offset, int length) {
        draw(new Arc2D.Double(x, y, w, h, offset, length, Arc2D.OPEN));
    }

    public void fillArc(int x, int y, int w, int h, int offset, int length) {
        fill(new Arc2D.Double(x, y, w, h, offset, length, Arc2D.PIE));
    }

    /**
     * Draw2d's drawFocus draws a focus rectangle. This stub draws an ordinary rectangle in the
     * current foreground colour, line width and line style.
     */
    public void drawFocus(int x, int y, int w, int h) {
        drawRectangle(x, y, w, h);
    }

    public void drawImage(Image image, int x, int y) {
        g.drawImage(toAwt(image.getImageData()), x, y, null);
    }

    public void drawImage(Image image, int x1, int y1, int w1, int h1, int x2,
            int y2, int w2, int h2) {
        g.drawImage(toAwt(image.getImageData()), x2, y2, x2 + w2, y2 + h2, x1, y1,
                x1 + w1, y1 + h1, null);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        stroke();
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawOval(int x, int y, int w, int h) {
        draw(new Ellipse2D.Double(x, y, w, h));
    }

    public void fillOval(int x, int y, int w, int h) {
        fill(new Ellipse2D.Double(x, y, w, h));
    }

    public void drawPolygon(PointList points) {
        draw(polygon(points));
    }

    public void fillPolygon(PointList points) {
        fill(polygon(points));
    }

    public void drawPolyline(PointList points) {
        stroke();
        java.awt.Polygon p = polygon(points);
        g.drawPolyline(p.xpoints, p.ypoints, p.npoints);
    }

    public void drawRectangle(int x, int y, int w, int h) {
        draw(new Rectangle2D.Double(x, y, w, h));
    }

    public void fillRectangle(int x, int y, int w, int h) {
        fill(new Rectangle2D.Double(x, y, w, h));
    }

    public void drawRoundRectangle(Rectangle r, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, arcWidth, arcHeight));
    }

    public void fillRoundRectangle(Rectangle r, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, arcWidth, arcHeight));
    }

    public void drawPath(Path path) {
        draw(toAwt(path));
    }

    public void fillPath(Path path) {
        fill(toAwt(path));
    }

    public void drawString(String s, int x, int y) {
        drawText(s, x, y);
    }

    public void fillString(String s, int x, int y) {
        fillText(s, x, y);
    }

    /**
     * The text's top at y, as SWT draws it.
     */
    public void drawText(String s, int x, int y) {
        g.setColor(awt(state.foreground, state.alpha));
        g.setFont(awtFont());
        g.drawString(s, x, y + g.getFontMetrics().getAscent());
    }

    public void fillText(String s, int x, int y) {
        org.eclipse.draw2d.geometry.Dimension size = FigureUtilities
                .getTextExtents(s, state.font);
        fillRectangle(x, y, size.width, size.height);
        drawText(s, x, y);
    }

    /**
     * Draw2d's Graphics paints a gradient between the foreground and background colours here. This
     * stub fills the rectangle with the background colour alone and ignores vertical.
     */
    public void fillGradient(int x, int y, int w, int h, boolean vertical) {
        fillRectangle(x, y, w, h);
    }

    public Color getBackgroundColor() {
        return state.background;
    }

    public void setBackgroundColor(Color color) {
        state.background = color;
    }

    public Color getForegroundColor() {
        return state.foreground;
    }

    public void setForegroundColor(Color color) {
        state.foreground = color;
    }

    public Font getFont() {
        return state.font;
    }

    public void setFont(Font font) {
        state.font = font;
    }

    public FontMetrics getFontMetrics() {
        return FigureUtilities.getFontMetrics(state.font);
    }

    public int getLineStyle() {
        return state.lineStyle;
    }

    public void setLineStyle(int style) {
        state.lineStyle = style;
    }

    public int getLineWidth() {
        return state.lineWidth;
    }

    public void setLineWidth(int width) {
        state.lineWidth = width;
    }

    public int getAlpha() {
        return state.alpha;
    }

    public void setAlpha(int alpha) {
        state.alpha = alpha;
    }

    public boolean getXORMode() {
        return false;
    }

    /**
     * In draw2d, setXORMode switches XOR drawing on or off. This stub ignores the flag and only
     * sets the AWT composite to source-over, and getXORMode always answers false.
     */
    public void setXORMode(boolean xor) {
        g.setComposite(AlphaComposite.SrcOver);
    }

    public void pushState() {
        states.push(copy(state));
    }

    public void popState() {
        restoreState();
        states.pop();
    }

    public void restoreState() {
        State saved = states.peek();
        state = copy(saved);
        g.setTransform(saved.transform);
        g.setClip(saved.clip);
        state.transform = saved.transform;
        state.clip = saved.clip;
    }

    public void scale(double factor) {
        g.scale(factor, factor);
        state.scale *= factor;
    }

    public double getAbsoluteScale() {
        return state.scale;
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
    }

    public void translate(float dx, float dy) {
        g.translate(dx, dy);
    }

}
