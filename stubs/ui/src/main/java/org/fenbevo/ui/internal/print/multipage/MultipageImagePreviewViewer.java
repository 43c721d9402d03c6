// Host stand-in: the print preview of the host's mind-map UI.
package org.fenbevo.ui.internal.print.multipage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.ui.resources.FontUtils;

/**
 * Draws one page of a preview: a white sheet of paper with the header and footer lines, the image
 * of the page shown (one of the single images, else the set image) fitted into it, the page
 * border and number when asked, and a title over it in the control's foreground colour. With
 * several pages a click shows the next one.
 */
public class MultipageImagePreviewViewer {

    private final boolean multipage;

    private Canvas canvas;

    private Image image;

    private Point imageOrigin = new Point(0, 0);

    private Image wholeImage;

    private Image[] singleImages;

    private int imageIndex = 0;

    private String title;

    private int titlePlacement = 0;

    private boolean feedbackVisible = false;

    private boolean borderVisible = true;

    private boolean pageNumberVisible = true;

    private boolean landscape = true;

    private Point prefSize = new Point(289, 204);

    private Rectangle imageBorderBounds;

    private String[] header;

    private String[] footer;

    /**
     * @param multipage
     *            true to let a click go to the next page
     */
    public MultipageImagePreviewViewer(boolean multipage) {
        this.multipage = multipage;
    }

    public Control createControl(Composite parent) {
        canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED) {
            public Point computeSize(int wHint, int hHint, boolean changed) {
                return new Point(prefSize.x, prefSize.y);
            }
        };
        canvas.addListener(SWT.Paint, new Listener() {
            public void handleEvent(Event event) {
                paint(event.gc);
            }
        });
        canvas.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                if (multipage && singleImages != null && singleImages.length > 1)
                    setImageIndex((imageIndex + 1) % singleImages.length);
            }
        });
        return canvas;
    }

    public Control getControl() {
        return canvas;
    }

    public void setImage(Image image) {
        setImage(image, 0, 0);
    }

    public void setImage(Image image, int x, int y) {
        this.image = image;
        this.imageOrigin = new Point(x, y);
        redraw();
    }

    public Image getImage() {
        return image;
    }

    /**
     * The image of everything, shown when there are no single images.
     */
    public void setWholeImage(Image image) {
        this.wholeImage = image;
        redraw();
    }

    public void setSingleImages(Image[] images) {
        this.singleImages = images;
        redraw();
    }

    public void setImageIndex(int index) {
        this.imageIndex = index;
        redraw();
    }

    /**
     * Fits the page shown to the preferred size again.
     */
    public void initPreviewImageRatio() {
        redraw();
    }

    public void setTitle(String title) {
        this.title = title;
        redraw();
    }

    /**
     * SWT.RIGHT | SWT.BOTTOM for the lower right corner, 0 for the middle.
     */
    public void setTitlePlacement(int placement) {
        this.titlePlacement = placement;
        redraw();
    }

    /**
     * Shows where the page border falls on the whole image.
     */
    public void setFeedbackVisible(boolean visible) {
        this.feedbackVisible = visible;
        redraw();
    }

    public void setBorderVisible(boolean visible) {
        this.borderVisible = visible;
        redraw();
    }

    public void setPageNumberVisible(boolean visible) {
        this.pageNumberVisible = visible;
        redraw();
    }

    public void updateBackgroundImageComposite(boolean visible, boolean landscape) {
        this.landscape = landscape;
    }

    public void updateBackgroundImage() {
        redraw();
    }

    public void setPrefSize(Point size) {
        this.prefSize = size;
        if (canvas != null && !canvas.isDisposed())
            canvas.getParent().layout(true);
    }

    /**
     * The part of the whole image that one page shows, in the image's pixels.
     */
    public void setImageBorderBounds(Rectangle bounds) {
        this.imageBorderBounds = bounds;
        redraw();
    }

    public void updateHeaderPreview(String text, String align, int alignGc,
            String font) {
        header = text == null || text.length() == 0 ? null : new String[] {
                text, String.valueOf(alignGc), font };
        redraw();
    }

    public void updateFooterPreview(String text, String align, int alignGc,
            String font) {
        footer = text == null || text.length() == 0 ? null : new String[] {
                text, String.valueOf(alignGc), font };
        redraw();
    }

    private void redraw() {
        if (canvas != null && !canvas.isDisposed())
            canvas.redraw();
    }

    private void paint(GC gc) {
        Rectangle area = canvas.getClientArea();
        double ratio = landscape ? 297 / 210.0 : 210 / 297.0;
        int pageWidth = Math.min(area.width - 2, (int) ((area.height - 2) * ratio));
        int pageHeight = (int) (pageWidth / ratio);
        Rectangle page = new Rectangle(area.x + (area.width - pageWidth) / 2,
                area.y + (area.height - pageHeight) / 2, pageWidth, pageHeight);
        gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(page);
        gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        gc.drawRectangle(page.x, page.y, page.width - 1, page.height - 1);

        Rectangle content = new Rectangle(page.x + 6, page.y + 6, page.width - 12,
                page.height - 12);
        content = paintLine(gc, header, content, true);
        content = paintLine(gc, footer, content, false);

        Image shown = singleImages != null && imageIndex < singleImages.length ? singleImages[imageIndex]
                : image != null ? image : wholeImage;
        if (shown != null && !shown.isDisposed()) {
            Rectangle r = shown.getBounds();
            double scale = Math.min(content.width / (double) r.width,
                    content.height / (double) r.height);
            int x = content.x + imageOrigin.x;
            int y = content.y + imageOrigin.y;
            gc.drawImage(shown, 0, 0, r.width, r.height, x, y,
                    (int) (r.width * scale), (int) (r.height * scale));
            if (feedbackVisible && imageBorderBounds != null && shown == wholeImage)
                gc.drawRectangle(x + (int) (imageBorderBounds.x * scale), y
                        + (int) (imageBorderBounds.y * scale),
                        (int) (imageBorderBounds.width * scale),
                        (int) (imageBorderBounds.height * scale));
            if (borderVisible)
                gc.drawRectangle(x, y, (int) (r.width * scale) - 1,
                        (int) (r.height * scale) - 1);
        }
        if (pageNumberVisible && singleImages != null && singleImages.length > 0) {
            String number = (imageIndex + 1) + " / " + singleImages.length; //$NON-NLS-1$
            Point size = gc.textExtent(number);
            gc.drawText(number, page.x + (page.width - size.x) / 2, page.y
                    + page.height - size.y - 1, true);
        }
        if (title != null) {
            gc.setForeground(canvas.getForeground());
            Point size = gc.textExtent(title);
            boolean corner = (titlePlacement & SWT.BOTTOM) != 0;
            gc.drawText(title, corner ? area.x + area.width - size.x - 2 : area.x
                    + (area.width - size.x) / 2, corner ? area.y + area.height
                    - size.y - 2 : area.y + (area.height - size.y) / 2, true);
        }
    }

    /**
     * Draws a header (top) or footer line into the content area and gives the rest of the area.
     */
    private Rectangle paintLine(GC gc, String[] line, Rectangle content, boolean top) {
        if (line == null)
            return content;
        Font font = FontUtils.getFont(line[2]);
        Font oldFont = gc.getFont();
        if (font != null)
            gc.setFont(font);
        Point size = gc.textExtent(line[0]);
        int align = Integer.parseInt(line[1]);
        int x = align == SWT.LEFT ? content.x : align == SWT.RIGHT ? content.x
                + content.width - size.x : content.x + (content.width - size.x) / 2;
        int y = top ? content.y : content.y + content.height - size.y;
        gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        gc.drawText(line[0], x, y, true);
        gc.setFont(oldFont);
        return new Rectangle(content.x, top ? content.y + size.y + 2 : content.y,
                content.width, content.height - size.y - 2);
    }

}
