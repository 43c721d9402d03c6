/*
 * Writes the current Gantt chart to a multi-page PDF file, tiling the task tree and the timeline
 * across a grid of pages. export() first calls start(), which works out the printable area from
 * the chosen page size and margins, opens the target file and starts the PDF generator. It then
 * runs internalExport on the UI thread inside a progress dialog that can't be cancelled.
 * internalExport scales the chart to fit either the requested page columns or the requested rows,
 * snaps each page height to whole task rows below a header that every page repeats, and calls
 * render once per grid cell with a shifted origin. start() sets pageClientArea, pdfGenerator and
 * out, and all later steps use them, so start() must run first.
 */
package org.fenbevo.ui.gantt.exports.vector;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.org.freehep.graphics2d.TagString;
import org.fenbevo.org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.fenbevo.ui.exports.vector.graphics.GraphicsToGraphics2DAdaptor;
import org.fenbevo.ui.gantt.export.ExportConstants;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeHeaderViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;
import org.fenbevo.ui.gantt2.viewer.TimelineModel;
import org.fenbevo.ui.internal.exports.vector.pdf.PDFMapConstants;

/**
 * Extends the chart renderer so that each page's drawing goes through the inherited
 * render(adaptor, ...) method; this class adds the sizing, paging, footers, borders and PDF output
 * around that call.
 */
public class GanttPdfExporter extends GanttFigureRenderer2 {

    private String targetPath;

    private IDialogSettings settings;

    private Display display;

    /**
     * Printable area of one page: the page size minus the margins, placed at the left and top
     * margin. receiveExportInfo sets it, and every layout step reads it.
     */
    private Rectangle pageClientArea;

    /**
     * Created in start() and used by every page; internalExport ends the export after the last
     * page.
     */
    private PDFGraphics2D pdfGenerator;

    /**
     * File stream under pdfGenerator; internalExport closes it in a finally block even when
     * rendering fails.
     */
    private OutputStream out;

    public GanttPdfExporter(GanttViewer ganttViewer, String targetPath,
            IDialogSettings settings, Display display) {
        super(ganttViewer);
        this.targetPath = targetPath;
        this.settings = settings;
        this.display = display;
    }

    public void export() {
        try {
            // Outside Linux, the viewer is told to render text as paths during the export; the
            // finally block below clears the flag again whether the export succeeds or fails.
            if (!Util.isLinux())
                getProperties().set("renderTextAsPath", true);
            start();
            try {
                ProgressMonitorDialog dialog = new ProgressMonitorDialog(
                        Display.getCurrent().getActiveShell());
                // fork=false and cancelable=false, so the runnable runs on the UI thread and the
                // user can't stop it; syncExec keeps internalExport on the display thread that
                // owns the widgets it reads.
                dialog.run(false, false, new IRunnableWithProgress() {
                    public void run(final IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        display.syncExec(new Runnable() {
                            public void run() {
                                internalExport(monitor);
                            }
                        });
                    }
                });
            } catch (InvocationTargetException e) {
                // Rethrows the cause that internalExport failed with, not the dialog's wrapper
                // exception.
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            if (!Util.isLinux())
                getProperties().set("renderTextAsPath", false);
        }
    }

    private Properties getProperties() {
        if (getGanttViewer() != null) {
            return getGanttViewer().getProperties();
        }
        return null;
    }

    private void internalExport(IProgressMonitor monitor) {
        GanttViewer ganttViewer = getGanttViewer();
        TaskTreeHeaderViewer headerViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel rangeModel = headerViewer.getViewport()
                .getHorizontalRangeModel();
        // The visible right edge of the task tree columns (scroll value plus extent) gives the
        // width of the table part before rounding.
        int value = rangeModel.getValue() + rangeModel.getExtent();
        int leftWidth = ExportConstants.round(value,
                ganttViewer.getWidthsSupport());

        int headerHeight = headerViewer.getCanvas().getSize().y;
        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        int contentHeight = ((FreeformLayer) taskTreeViewer
                .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        long startTime = settings.getLong("startTime");
        long endTime = settings.getLong("endTime");
        // Timeline width for the chosen date range plus 100 pixels; it is zero when the start and
        // end times are equal, so only the table is sized.
        int rightWidth = 0;
        if (startTime != endTime) {
            rightWidth = timelineModel.getPixelsFromMillis(endTime - startTime)
                    + 100;
        }
        int sourceWidth = leftWidth + rightWidth;

        int usefulPerPageWidth = pageClientArea.width;
        int usefulPerPageHeight = pageClientArea.height;

        int widthPages = getInt("widthPages", 1);
        int heightPages = getInt("heightPages", 1);
        boolean isAspectRatio = settings
                .getBoolean("aspectRatioLocked");
        boolean fullWidth = !settings
                .getBoolean("fillHeight");
        // With the aspect ratio unlocked, the tighter of width and height decides. The height
        // ratio divides by the content plus one header per page row, because each page repeats the
        // header. Example: a 500x700 area, 2 columns and a source width of 2000 give 0.5; 1 row,
        // content 1000 and header 40 give about 0.67, so fullWidth becomes true.
        if (!isAspectRatio) {
            double fillWidthratio = (double) usefulPerPageWidth * widthPages
                    / sourceWidth;
            double fillHeightRatio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);
            int usefulPerPageHeightByRatio = (int) (usefulPerPageHeight
                    / fillHeightRatio);

            // Rounds the rows per page up to a whole number of items, then recomputes the height
            // ratio from that snapped height.
            int lines = (usefulPerPageHeightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = ((usefulPerPageHeightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0) ? lines : lines + 1;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            fillHeightRatio = (double) usefulPerPageHeight
                    / usefulPerPageHeightByRatio;
            fullWidth = (fillWidthratio <= fillHeightRatio);
        }

        int usefulWidthPages = widthPages;
        int usefulHeightPages = heightPages;
        int usefulPerPageHeightByRatio;
        double scale;
        // Width-driven: the scale makes the requested columns exactly span sourceWidth. Rows per
        // page are rounded down so no task row is split across pages. The number of rows that hold
        // content is the ceiling of contentHeight over the row area; for example, 1000 over 300 is
        // 3 with remainder 100, so 4.
        if (fullWidth) {
            scale = (double) usefulPerPageWidth * widthPages / sourceWidth;
            usefulPerPageHeightByRatio = (int) (usefulPerPageHeight / scale);

            int lines = (usefulPerPageHeightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            usefulHeightPages = contentHeight
                    / (usefulPerPageHeightByRatio - headerHeight);
            usefulHeightPages = (contentHeight
                    % (usefulPerPageHeightByRatio - headerHeight) == 0)
                            ? usefulHeightPages : usefulHeightPages + 1;
        } else {
            // Height-driven: the scale fits contentHeight plus one header per page row into the
            // requested rows. Rows are rounded up to whole items and the scale is recomputed from
            // that snapped height. The number of columns that hold content is the ceiling of
            // sourceWidth over one page's source width.
            scale = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);
            usefulPerPageHeightByRatio = (int) (usefulPerPageHeight / scale);

            int lines = (usefulPerPageHeightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = ((usefulPerPageHeightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0) ? lines : lines + 1;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            scale = (double) usefulPerPageHeight / usefulPerPageHeightByRatio;
            usefulWidthPages = sourceWidth
                    / (int) (usefulPerPageWidth / scale);
            usefulWidthPages = (sourceWidth
                    % (int) (usefulPerPageWidth / scale) == 0)
                            ? usefulWidthPages : usefulWidthPages + 1;
        }
        // Source pixels covered by one page across; getBorderBounds returns the same value as the
        // page width passed to openPage.
        int usefulPerPageWidthByRatio = (int) (usefulPerPageWidth / scale);

        try {
            // Progress counts every grid cell, including blank cells beyond the content.
            monitor.beginTask(org.fenbevo.ui.gantt.exports.vector.Messages.GanttExport_ExportingGantt,
                    widthPages * heightPages);
            for (int j = 0; j < heightPages; j++) {
                // Rows advance by the page height minus the header, because each page redraws the
                // header at its top and only the area below it moves; for example, a page height
                // of 340 with header 40 puts row j=2 at y=600.
                int y = j * (usefulPerPageHeightByRatio - headerHeight);
                for (int i = 0; i < widthPages; i++) {
                    int x = i * usefulPerPageWidthByRatio;
                    // Clip for the task area: it starts below the header and is the same size on
                    // every page, so only the origin changes from cell to cell.
                    Rectangle contentClip = new Rectangle(0, headerHeight,
                            usefulPerPageWidthByRatio,
                            usefulPerPageHeightByRatio - headerHeight);
                    // Pages are numbered row by row from 1; with 3 columns, the cell i=1, j=1 is
                    // page 5.
                    int pageNumber = j * widthPages + i + 1;
                    // Cells beyond the content columns or rows still become pages, but get only a
                    // border and a footer.
                    boolean isValidPage = (i < usefulWidthPages)
                            && (j < usefulHeightPages);
                    render(startTime, endTime, new Point(-x, -y),
                            usefulPerPageWidthByRatio, usefulPerPageHeightByRatio,
                            contentClip, pageNumber, isValidPage);
                    monitor.worked(1);

                }
            }
            monitor.done();
            // Finishes the PDF document after the last page; the finally block then closes out.
            pdfGenerator.endExport();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Emits one PDF page: sets the footer, opens a page sized by getBorderBounds, draws the chart
     * through an adaptor when the cell has content, then adds a gray border. Disposing the adaptor
     * and closePage happen in finally, so each opened page is closed even when drawing throws an
     * IOException.
     */
    private void render(long startTime, long endTime, Point origin,
            int usefulPerPageWidthByRatio, int usefulPerPageHeightByRatio,
            Rectangle contentClip, int pageNumber, boolean isValidPage) {
        GraphicsToGraphics2DAdaptor adaptor = null;

        // The footer font copies the name and height of the SWT system font's first font data, in
        // plain style.
        Font systemFont = display.getSystemFont();
        java.awt.Font font = new java.awt.Font(
                systemFont.getFontData()[0].getName(),
                java.awt.Font.PLAIN, systemFont.getFontData()[0].getHeight());
        // The footer text is the page number framed by dashes, for example "- 3 -".
        pdfGenerator.setFooter(font, null,
                new TagString("- " + pageNumber + " -"), null, -1);
        Rectangle bounds = this.getBorderBounds(getGanttViewer(), settings,
                pageClientArea);
        try {
            pdfGenerator.openPage(new Dimension(bounds.width, bounds.height),
                    pageNumber + ""); //$NON-NLS-1$
            adaptor = new GraphicsToGraphics2DAdaptor(pdfGenerator, bounds,
                    display);
            // pushState and popState keep the clip and transform set by the inherited render from
            // affecting the border drawing below.
            if (isValidPage) {
                adaptor.pushState();
                render(adaptor, startTime, endTime, origin, contentClip);
                adaptor.popState();
            }
            adaptor.setLineWidth(1);
            adaptor.setForegroundColor(
                    Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
            // Valid and blank pages alike get a border that outlines the full page bounds.
            adaptor.drawRectangle(0, 0, bounds.width, bounds.height);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (adaptor != null)
                adaptor.dispose();
            try {
                pdfGenerator.closePage();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Must run before internalExport: it sets pageClientArea and creates out and pdfGenerator,
     * which the page loop uses. A target path that can't be opened surfaces as a RuntimeException
     * before the progress dialog appears.
     */
    private void start() {
        receiveExportInfo();

        out = null;
        try {
            out = new FileOutputStream(targetPath);
        } catch (FileNotFoundException e1) {
            throw new RuntimeException(e1);
        }
        Rectangle bounds = pageClientArea;
        pdfGenerator = new PDFGraphics2D(out,
                new Dimension(bounds.width, bounds.height));
        // Multi-page mode lets render open and close one page per grid cell on the same generator.
        pdfGenerator.setMultiPage(true);
        final String orientation = settings.get("Orientation");
        // Page size and margins come from the same settings keys and Small preset that
        // receiveExportInfo used, so the generator's page agrees with pageClientArea.
        Dimension size = PDFMapConstants
                .getSize(settings.get("PageSize"), orientation);
        pdfGenerator.setPageSize(size);
        pdfGenerator.setMargin(PDFMapConstants.getMargins(
                PDFMapConstants.PageMargins.Small.name(), orientation));
        pdfGenerator.setProducer(getProducer());
        pdfGenerator.startExport();
    }

    /**
     * Example: a 600x800 page with margins of 20 on every side gives a 560x760 client area at
     * (20,20). The margins come from the Small preset for the given orientation.
     */
    private void receiveExportInfo() {
        final String orientation = settings.get("Orientation");
        Dimension size = PDFMapConstants
                .getSize(settings.get("PageSize"), orientation);
        Insets margins = PDFMapConstants.getMargins(
                PDFMapConstants.PageMargins.Small.name(), orientation);
        pageClientArea = new Rectangle(margins.left, margins.top,
                size.width - (margins.left + margins.right),
                size.height - (margins.top + margins.bottom));
    }

    /**
     * The producer metadata is the fixed creator name, followed by the build id when that system
     * property is set.
     */
    private String getProducer() {
        String creatorName = "FenbeVo"; //$NON-NLS-1$
        String creatorVersion = System.getProperty("org.fenbevo.product.buildid"); //$NON-NLS-1$
        if (creatorVersion != null)
            return creatorName + " " + creatorVersion; //$NON-NLS-1$
        return creatorName;
    }

    /**
     * Falls back to defaultValue when the stored value can't be read as an int, so the page counts
     * default to 1.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return this.settings.getInt(key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Repeats internalExport's per-page size calculation and returns the result as a rectangle at
     * 0,0. The two calculations must stay identical, or the page size, the clip and the tile
     * offsets stop lining up. The settings and pageClientArea parameters shadow the fields of the
     * same names.
     */
    private Rectangle getBorderBounds(GanttViewer ganttViewer,
            IDialogSettings settings, Rectangle pageClientArea) {
        TaskTreeHeaderViewer headerViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel rangeModel = headerViewer.getViewport()
                .getHorizontalRangeModel();
        int value = rangeModel.getValue() + rangeModel.getExtent();
        int leftWidth = ExportConstants.round(value,
                ganttViewer.getWidthsSupport());

        int headerHeight = headerViewer.getCanvas().getSize().y;
        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        int contentHeight = ((FreeformLayer) taskTreeViewer
                .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        long startTime = settings.getLong("startTime");
        long endTime = settings.getLong("endTime");
        int rightWidth = 0;
        if (startTime != endTime) {
            rightWidth = timelineModel.getPixelsFromMillis(endTime - startTime)
                    + 100;
        }
        int sourceWidth = leftWidth + rightWidth;

        int usefulPerPageWidth = pageClientArea.width;
        int usefulPerPageHeight = pageClientArea.height;

        int widthPages = getInt("widthPages", 1);
        int heightPages = getInt("heightPages", 1);
        boolean isAspectRatio = settings
                .getBoolean("aspectRatioLocked");
        boolean fullWidth = !settings
                .getBoolean("fillHeight");
        if (!isAspectRatio) {
            double fillWidthratio = (double) usefulPerPageWidth * widthPages
                    / sourceWidth;
            double fillHeightRatio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);
            int usefulPerPageHeightByRatio = (int) (usefulPerPageHeight
                    / fillHeightRatio);

            int lines = (usefulPerPageHeightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = ((usefulPerPageHeightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0) ? lines : lines + 1;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            fillHeightRatio = (double) usefulPerPageHeight
                    / usefulPerPageHeightByRatio;
            fullWidth = (fillWidthratio <= fillHeightRatio);
        }

        int usefulWidthPages = widthPages;
        int usefulHeightPages = heightPages;
        int usefulPerPageHeightByRatio;
        double ratio;
        if (fullWidth) {
            ratio = (double) usefulPerPageWidth * widthPages / sourceWidth;
            usefulPerPageHeightByRatio = (int) (usefulPerPageHeight / ratio);

            // Rounded down here, as in internalExport's width-driven branch.
            int lines = (usefulPerPageHeightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            usefulHeightPages = contentHeight
                    / (usefulPerPageHeightByRatio - headerHeight);
            usefulHeightPages = (contentHeight
                    % (usefulPerPageHeightByRatio - headerHeight) == 0)
                            ? usefulHeightPages : usefulHeightPages + 1;

        } else {
            ratio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);
            usefulPerPageHeightByRatio = (int) (usefulPerPageHeight / ratio);

            int lines = (usefulPerPageHeightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = ((usefulPerPageHeightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0) ? lines : lines + 1;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            ratio = (double) usefulPerPageHeight / usefulPerPageHeightByRatio;
            usefulWidthPages = sourceWidth
                    / (int) (usefulPerPageWidth / ratio);
            usefulWidthPages = (sourceWidth
                    % (int) (usefulPerPageWidth / ratio) == 0)
                            ? usefulWidthPages : usefulWidthPages + 1;
        }
        int usefulPerPageWidthByRatio = (int) (usefulPerPageWidth / ratio);
        return new Rectangle(0, 0, usefulPerPageWidthByRatio,
                usefulPerPageHeightByRatio);
    }
}
