/*
 * Prints a Gantt chart. print() opens a Printer from the given printer data and turns the margin
 * settings, in inches, into printer pixels; when the margins leave no room it shows an error and
 * stops. Otherwise a GanttImageCreator splits the chart into page images. Each image gets its own
 * page, drawn by printPage through a fresh GC. printPage lets printLine take the header off the
 * top of the area and the footer off the bottom, then scales the image into what is left. The
 * printer made by print() stays in a field, used by printLine for fonts, until dispose() releases
 * it.
 */
package org.fenbevo.ui.gantt.export;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.resources.FontUtils;

/**
 * Prints the pages of the print setup: each page image of a GanttImageCreator on the settings,
 * scaled into the printer's page within the margins, under the header line and over the footer
 * line, with its border and page number unless the settings turn them off.
 */
public class GanttPrintClient {

    private String jobName;

    private Shell shell;

    private PrinterData printerData;

    private IDialogSettings settings;

    private GanttViewer viewer;

    /**
     * Null until print() runs and again after dispose(); printLine needs it to create fonts on the
     * printer device.
     */
    private Printer printer = null;

    public GanttPrintClient(String jobName, Shell shell,
            PrinterData printerData, IDialogSettings settings, GanttViewer viewer) {
        this.jobName = jobName;
        this.shell = shell;
        this.printerData = printerData;
        this.settings = settings;
        this.viewer = viewer;
    }

    public void print() {
        printer = new Printer(printerData);
        Point dpi = printer.getDPI();
        Rectangle page = printer.getClientArea();
        // Inches times dots per inch give pixels: a 0.5 inch left margin at 600 dpi insets the
        // area by 300 pixels, and the width is what is left after both side insets.
        Rectangle area = new Rectangle(toPixels(ExportConstants.LEFT_MARGIN, dpi.x),
                toPixels(ExportConstants.TOP_MARGIN, dpi.y), 0, 0);
        area.width = page.width - area.x - toPixels(ExportConstants.RIGHT_MARGIN, dpi.x);
        area.height = page.height - area.y
                - toPixels(ExportConstants.BOTTOM_MARGIN, dpi.y);
        // Margins as wide or tall as the page leave a zero or negative size, so there would be
        // nowhere to draw.
        if (area.width <= 0 || area.height <= 0) {
            MessageDialog.openError(shell, GanttMessages.GanttPrintClient_InvalidMargin_text,
                    GanttMessages.GanttPrintClient_InvalidMargin_message);
            return;
        }
        GanttImageCreator creator = new GanttImageCreator(shell.getDisplay(), viewer,
                settings);
        try {
            // On an early return the finally block still disposes the creator.
            if (!creator.checkImage() || !printer.startJob(jobName))
                return;
            Image[] pages = creator.getSingleImages();
            for (int i = 0; i < pages.length; i++) {
                printer.startPage();
                GC gc = new GC(printer);
                try {
                    // Page numbers start at 1, and each page gets its own copy of the margin area.
                    printPage(gc, pages[i], i + 1, new Rectangle(area.x, area.y,
                            area.width, area.height));
                } finally {
                    // The GC is disposed before endPage, even when drawing throws.
                    gc.dispose();
                }
                printer.endPage();
            }
            printer.endJob();
        } finally {
            // Runs whether the job finished, returned early or threw.
            creator.dispose();
        }
    }

    /**
     * The header and footer are taken off first, so the image scales only into the space between
     * them.
     */
    private void printPage(GC gc, Image image, int number, Rectangle area) {
        area = printLine(gc, ExportConstants.HEADER_TEXT, ExportConstants.HEADER_ALIGN,
                ExportConstants.DEFAULT_HEADER_ALIGN, ExportConstants.HEADER_FONT, area, true);
        area = printLine(gc, ExportConstants.FOOTER_TEXT, ExportConstants.FOOTER_ALIGN,
                ExportConstants.DEFAULT_FOOTER_ALIGN, ExportConstants.FOOTER_FONT, area, false);
        Rectangle r = image.getBounds();
        // The smaller ratio makes the image fit both ways and keeps its aspect ratio: a 1000×500
        // image in an 800×800 area scales by min(0.8, 1.6) = 0.8, to 800×400.
        double scale = Math.min(area.width / (double) r.width, area.height
                / (double) r.height);
        int width = (int) (r.width * scale);
        int height = (int) (r.height * scale);
        // Drawn at the top-left of the area, not centred; any unused space is left at the right or
        // bottom.
        gc.drawImage(image, 0, 0, r.width, r.height, area.x, area.y, width, height);
        // The border follows the scaled image, not the whole area.
        if (!settings.getBoolean(ExportConstants.NO_BORDER))
            gc.drawRectangle(area.x, area.y, width, height);
        if (!settings.getBoolean(ExportConstants.NO_PAGE_NUMBER)) {
            String text = String.valueOf(number);
            Point size = gc.textExtent(text);
            // Centred horizontally on the area's bottom edge, which can fall inside the image when
            // the image fills the area's height.
            gc.drawText(text, area.x + (area.width - size.x) / 2, area.y + area.height
                    - size.y, true);
        }
    }

    /**
     * Prints the text of the key (if any) at the top or bottom of the area and gives the rest.
     */
    private Rectangle printLine(GC gc, String textKey, String alignKey,
            String defaultAlign, String fontKey, Rectangle area, boolean top) {
        // A missing or empty text reserves no space and changes nothing on the GC.
        String text = settings.get(textKey);
        if (text == null || text.length() == 0)
            return area;
        Font font = FontUtils.getFont(settings.get(fontKey));
        // A new font is built from the display font's data so it belongs to the printer device; it
        // is disposed again right after drawing.
        Font printerFont = font == null ? null : new Font(printer, font.getFontData());
        if (printerFont != null)
            gc.setFont(printerFont);
        Point size = gc.textExtent(text);
        String align = settings.get(alignKey) == null ? defaultAlign : settings
                .get(alignKey);
        // LEFT puts the text at the left edge and RIGHT ends it at the right edge; any other value
        // centres it. For an area at x 100, width 800, and a text 200 wide, the centred x is 100 +
        // 300 = 400.
        int x = ExportConstants.LEFT.equals(align) ? area.x : ExportConstants.RIGHT
                .equals(align) ? area.x + area.width - size.x : area.x
                + (area.width - size.x) / 2;
        gc.drawText(text, x, top ? area.y : area.y + area.height - size.y, true);
        // The GC goes back to its default font before the printer font is disposed.
        gc.setFont(null);
        if (printerFont != null)
            printerFont.dispose();
        // The line uses one and a half text heights: a text 40 pixels high removes 60. A header
        // moves the area's top down by that; a footer keeps the top and only shrinks the height.
        int lineHeight = size.y * 3 / 2;
        return new Rectangle(area.x, top ? area.y + lineHeight : area.y, area.width,
                area.height - lineHeight);
    }

    /**
     * A stored value that does not parse as a number falls back to DEFAULT_MARGIN. The pixel count
     * is truncated toward zero.
     */
    private int toPixels(String marginKey, int dpi) {
        double inches;
        try {
            inches = settings.getDouble(marginKey);
        } catch (NumberFormatException e) {
            inches = ExportConstants.DEFAULT_MARGIN;
        }
        return (int) (inches * dpi);
    }

    /**
     * Can be called more than once; it only disposes a printer that is still live.
     */
    public void dispose() {
        if (printer != null && !printer.isDisposed())
            printer.dispose();
        printer = null;
    }

}
