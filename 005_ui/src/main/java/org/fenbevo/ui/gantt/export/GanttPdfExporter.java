/*
 * Writes the Gantt chart to a PDF file, one PDF page per tile of the chart. export calls start to
 * open the output stream and set up the PDF generator from the page size and orientation settings.
 * It then runs internalExport on the UI thread under a progress dialog that cannot be cancelled.
 * internalExport scales the chart so the tree and the timeline fill the requested grid of pages,
 * cuts it into tiles, and passes each tile to render, which draws it onto its own page. The
 * generator and the stream are fields shared by these steps: start must run first, and
 * internalExport ends the export and closes the stream.
 */
package org.fenbevo.ui.gantt.export;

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
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeHeaderViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;
import org.fenbevo.ui.gantt2.viewer.TimelineModel;
import org.fenbevo.ui.internal.exports.vector.pdf.PDFMapConstants;

public class GanttPdfExporter extends GanttFigureRenderer2 {

    /**
     * Path of the PDF file, opened by start.
     */
    private String targetPath;
    /**
     * Holds the page size, orientation, page counts, fit mode and time range that this export
     * reads.
     */
    private IDialogSettings settings;
    private Display display;
    /**
     * Printable page area, which is the paper size minus the small margins; set by
     * receiveExportInfo before anything reads it.
     */
    private Rectangle pageClientArea;
    /**
     * Created in start and ended in the finally block of internalExport, so each exporter writes
     * one document.
     */
    private PDFGraphics2D pdfGenerator;
    /**
     * Opened in start and closed only at the end of internalExport.
     */
    private OutputStream out;

    public GanttPdfExporter(GanttViewer ganttViewer, String targetPath,
            IDialogSettings settings, Display display) {
        super(ganttViewer);
        this.targetPath = targetPath;
        this.settings = settings;
        this.display = display;
    }

    /**
     * Writes the whole file synchronously; a file that cannot be opened or a failure during
     * rendering comes out as a RuntimeException.
     */
    public void export() {
        try {
            // On platforms other than Linux, text is drawn as paths only for this export; the
            // finally block below resets the property even if the export fails.
            if (!Util.isLinux() && getProperties() != null)
                getProperties().set("renderTextAsPath", true);
            start();
            try {
                // With fork set to false the runnable stays on the calling UI thread. syncExec
                // then runs internalExport on the display thread, which render needs because it
                // calls Display.getCurrent().
                new ProgressMonitorDialog(Display.getCurrent().getActiveShell())
                        .run(false, false, new IRunnableWithProgress() {

                            @Override
                            public void run(final IProgressMonitor monitor)
                                    throws InvocationTargetException,
                                    InterruptedException {
                                display.syncExec(new Runnable() {

                                    @Override
                                    public void run() {
                                        internalExport(monitor);
                                    }
                                });
                            }
                        });
            } catch (InvocationTargetException e) {
                // Rethrows unchecked with the original cause from internalExport.
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            if (!Util.isLinux() && getProperties() != null)
                getProperties().set("renderTextAsPath", false);
        }
    }

    private Properties getProperties() {
        if (getGanttViewer() != null)
            return getGanttViewer().getProperties();
        return null;
    }

    /**
     * Computes the page layout, then renders widthPages by heightPages pages in row-major order,
     * even when the chart needs fewer.
     */
    private void internalExport(IProgressMonitor monitor) {
        GanttViewer ganttViewer = getGanttViewer();
        TaskTreeHeaderViewer headerViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel rangeModel = headerViewer.getViewport()
                .getHorizontalRangeModel();
        // The right edge of the header viewport's visible horizontal range gives the width of the
        // tree part, which is passed through ExportConstants.round with the viewer's widths
        // support.
        int value = rangeModel.getValue() + rangeModel.getExtent();
        int leftWidth = ExportConstants.round(value,
                ganttViewer.getWidthsSupport());
        int headerHeight = headerViewer.getCanvas().getSize().y;

        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        // Full height of all task rows, including rows scrolled out of view.
        int contentHeight = ((FreeformLayer) taskTreeViewer
                .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;

        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        long startTime = settings.getLong("startTime"); //$NON-NLS-1$
        long endTime = settings.getLong("endTime"); //$NON-NLS-1$
        int rightWidth = 0;
        // Timeline width for the chosen range plus 100 pixels; when start and end are equal, only
        // the tree part is exported.
        if (startTime != endTime)
            rightWidth = timelineModel
                    .getPixelsFromMillis(endTime - startTime) + 100;

        int sourceWidth = leftWidth + rightWidth;

        int usefulPerPageWidth = pageClientArea.width;
        int usefulPerPageHeight = pageClientArea.height;

        // Page counts that are missing or not numeric fall back to one page.
        int widthPages = getInt("widthPages", 1); //$NON-NLS-1$
        int heightPages = getInt("heightPages", 1); //$NON-NLS-1$

        boolean isAspectRatio = settings.getBoolean("aspectRatioLocked"); //$NON-NLS-1$
        boolean fullWidth = !settings.getBoolean("fillHeight"); //$NON-NLS-1$

        // When the aspect ratio is not locked, the fit with the smaller scale wins, so the chart
        // fits in both directions. The height ratio is first corrected to whole rows, as in the
        // fit-height branch below.
        if (!isAspectRatio) {
            double fillWidthratio = (double) usefulPerPageWidth * widthPages
                    / sourceWidth;
            double fillHeightRatio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);

            int heightByRatio = (int) (usefulPerPageHeight / fillHeightRatio);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = (heightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0 ? lines : lines + 1;
            int usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            // what actual heightRatio we should have
            fillHeightRatio = (double) usefulPerPageHeight
                    / usefulPerPageHeightByRatio;

            fullWidth = fillWidthratio <= fillHeightRatio;
        }

        int usefulWidthPages = widthPages;
        int usefulHeightPages = heightPages;

        double scale;
        int usefulPerPageHeightByRatio;
        // Fit to width. For example, a page 500 wide with one width page and a source width of
        // 1000 gives a scale of 0.5. A page 700 high then holds 1400 chart units, and with a
        // header of 40 and an ITEM_HEIGHT of 20 that is 68 whole rows, so the tile height is 1400.
        if (fullWidth) {
            scale = (double) usefulPerPageWidth * widthPages / sourceWidth;
            int heightByRatio = (int) (usefulPerPageHeight / scale);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;
            // Ceiling of content height over the row area of one page. For example, 3000 / 1360
            // leaves a remainder, which gives 3 pages of rows.
            usefulHeightPages = contentHeight
                    / (usefulPerPageHeightByRatio - headerHeight);
            usefulHeightPages = contentHeight
                    % (usefulPerPageHeightByRatio - headerHeight) == 0
                            ? usefulHeightPages
                            : usefulHeightPages + 1;
        } else {
            // Fit to height. The header is repeated on each page, which is why heightPages times
            // headerHeight is added to the content height.
            scale = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);
            int heightByRatio = (int) (usefulPerPageHeight / scale);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            // Here the row count is rounded up rather than down. The scale is then recomputed so
            // that the rounded tile height fills the page height exactly.
            lines = (heightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0 ? lines : lines + 1;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;
            // what actual scale we should have
            scale = (double) usefulPerPageHeight
                    / usefulPerPageHeightByRatio;
            // Ceiling of source width over the tile width in chart units.
            usefulWidthPages = sourceWidth / (int) (usefulPerPageWidth / scale);
            usefulWidthPages = sourceWidth % (int) (usefulPerPageWidth / scale) == 0
                    ? usefulWidthPages
                    : usefulWidthPages + 1;
        }

        // Tile width in chart units; each page shows this much of the chart horizontally.
        int usefulPerPageWidthByRatio = (int) (usefulPerPageWidth / scale);

        try {
            monitor.beginTask(GanttMessages.GanttExport_ExportingGantt,
                    widthPages * heightPages);
            for (int j = 0; j < heightPages; j++) {
                // Vertical offsets step by the row area only, because render draws the header
                // separately on each page.
                int y = j * (usefulPerPageHeightByRatio - headerHeight);
                for (int i = 0; i < widthPages; i++) {
                    int x = i * usefulPerPageWidthByRatio;
                    Rectangle contentClip = new Rectangle(0, headerHeight,
                            usefulPerPageWidthByRatio,
                            usefulPerPageHeightByRatio - headerHeight);
                    int pageNumber = j * widthPages + i + 1;
                    // Pages beyond those the chart needs are still written, with footer and border
                    // but no chart, so the document always has the full requested grid.
                    boolean isValidPage = i < usefulWidthPages
                            && j < usefulHeightPages;
                    render(startTime, endTime, new Point(-x, -y),
                            usefulPerPageWidthByRatio, usefulPerPageHeightByRatio,
                            contentClip, pageNumber, isValidPage);
                    monitor.worked(1);
                }
            }
            monitor.done();
        } finally {
            // endExport runs even when rendering throws, and the stream is closed even when
            // endExport throws.
            try {
                pdfGenerator.endExport();
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one PDF page: a footer "- n -", the chart tile (only when the page is valid), and a
     * gray frame around the tile.
     */
    private void render(long startTime, long endTime, Point origin,
            int usefulPerPageWidthByRatio, int usefulPerPageHeightByRatio,
            Rectangle contentClip, int pageNumber, boolean isValidPage) {
        Font systemFont = display.getSystemFont();
        java.awt.Font font = new java.awt.Font(
                systemFont.getFontData()[0].getName(),
                java.awt.Font.PLAIN, systemFont.getFontData()[0].getHeight());
        pdfGenerator.setFooter(font, null, new TagString(
                new StringBuilder("- ").append(pageNumber).append(" -") //$NON-NLS-1$ //$NON-NLS-2$
                        .toString()),
                null, -1);
        // Page dimensions are the tile size in chart units, recomputed by getBorderBounds with the
        // same layout rules as internalExport.
        Rectangle bounds = getBorderBounds(getGanttViewer(), settings,
                pageClientArea);
        GraphicsToGraphics2DAdaptor adaptor = null;
        try {
            pdfGenerator.openPage(new Dimension(bounds.width, bounds.height),
                    new StringBuilder().append(pageNumber).toString());
            adaptor = new GraphicsToGraphics2DAdaptor(pdfGenerator, bounds,
                    display);

            if (isValidPage) {
                // Saving and restoring the state keeps the chart's clip and colors from leaking
                // into the frame drawn below.
                adaptor.pushState();
                render(adaptor, startTime, endTime, origin, contentClip);
                // makes sure that the state of the adaptor is proper
                adaptor.popState();
            }

            // The frame is drawn after the state is restored, so it uses page coordinates on blank
            // pages too.
            adaptor.setLineWidth(1);
            adaptor.setForegroundColor(
                    Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
            adaptor.drawRectangle(0, 0, bounds.width, bounds.height);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The adaptor is disposed and the page closed even when drawing fails, so the next
            // openPage starts from a closed page.
            if (adaptor != null)
                adaptor.dispose();
            try {
                pdfGenerator.closePage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before internalExport: it fills pageClientArea, opens the stream, and starts the
     * multi-page export with the paper size and small margins for the chosen orientation.
     */
    private void start() {
        receiveExportInfo();
        // A file that cannot be opened aborts the export before the generator exists.
        out = null;
        try {
            out = new FileOutputStream(targetPath);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        Rectangle bounds = pageClientArea;
        pdfGenerator = new PDFGraphics2D(out,
                new Dimension(bounds.width, bounds.height));
        pdfGenerator.setMultiPage(true);
        String orientation = settings.get("Orientation"); //$NON-NLS-1$
        Dimension size = PDFMapConstants
                .getSize(settings.get("PageSize"), orientation); //$NON-NLS-1$
        pdfGenerator.setPageSize(size);
        pdfGenerator.setMargin(PDFMapConstants.getMargins(
                PDFMapConstants.PageMargins.Small.name(), orientation));
        pdfGenerator.setProducer(getProducer());
        pdfGenerator.startExport();
    }

    private void receiveExportInfo() {
        String orientation = settings.get("Orientation"); //$NON-NLS-1$
        Dimension size = PDFMapConstants
                .getSize(settings.get("PageSize"), orientation); //$NON-NLS-1$
        Insets margins = PDFMapConstants.getMargins(
                PDFMapConstants.PageMargins.Small.name(), orientation);
        pageClientArea = new Rectangle(margins.left, margins.top,
                size.width - (margins.left + margins.right),
                size.height - (margins.top + margins.bottom));
    }

    /**
     * Producer metadata: the product name, followed by the build id system property when it is
     * set.
     */
    private String getProducer() {
        String creatorName = "FenbeVo"; //$NON-NLS-1$
        String creatorVersion = System.getProperty("org.fenbevo.product.buildid"); //$NON-NLS-1$
        if (creatorVersion != null) {
            return new StringBuilder(String.valueOf(creatorName)).append(" ") //$NON-NLS-1$
                    .append(creatorVersion).toString();
        }
        return creatorName;
    }

    /**
     * IDialogSettings.getInt throws NumberFormatException for a missing or non-numeric value; both
     * cases return the default.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return settings.getInt(key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Repeats the scale and row rounding of internalExport and returns only the tile size in chart
     * units. It must stay identical to that code, or page sizes would no longer match the tiles
     * drawn on them. The parameters shadow the fields of the same names.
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
        long startTime = settings.getLong("startTime"); //$NON-NLS-1$
        long endTime = settings.getLong("endTime"); //$NON-NLS-1$
        int rightWidth = 0;
        if (startTime != endTime)
            rightWidth = timelineModel
                    .getPixelsFromMillis(endTime - startTime) + 100;

        int sourceWidth = leftWidth + rightWidth;

        int usefulPerPageWidth = pageClientArea.width;
        int usefulPerPageHeight = pageClientArea.height;

        int widthPages = getInt("widthPages", 1); //$NON-NLS-1$
        int heightPages = getInt("heightPages", 1); //$NON-NLS-1$

        boolean isAspectRatio = settings.getBoolean("aspectRatioLocked"); //$NON-NLS-1$
        boolean fullWidth = !settings.getBoolean("fillHeight"); //$NON-NLS-1$

        if (!isAspectRatio) {
            double fillWidthratio = (double) usefulPerPageWidth * widthPages
                    / sourceWidth;
            double fillHeightRatio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);

            int heightByRatio = (int) (usefulPerPageHeight / fillHeightRatio);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = (heightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0 ? lines : lines + 1;
            int usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            // what actual heightRatio we should have
            fillHeightRatio = (double) usefulPerPageHeight
                    / usefulPerPageHeightByRatio;

            fullWidth = fillWidthratio <= fillHeightRatio;
        }

        int usefulWidthPages = widthPages;
        int usefulHeightPages = heightPages;

        double ratio;
        int usefulPerPageHeightByRatio;
        if (fullWidth) {
            ratio = (double) usefulPerPageWidth * widthPages / sourceWidth;
            int heightByRatio = (int) (usefulPerPageHeight / ratio);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;
            usefulHeightPages = contentHeight
                    / (usefulPerPageHeightByRatio - headerHeight);
            usefulHeightPages = contentHeight
                    % (usefulPerPageHeightByRatio - headerHeight) == 0
                            ? usefulHeightPages
                            : usefulHeightPages + 1;
        } else {
            ratio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);
            int heightByRatio = (int) (usefulPerPageHeight / ratio);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = (heightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0 ? lines : lines + 1;
            usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;
            // what actual ratio we should have
            ratio = (double) usefulPerPageHeight
                    / usefulPerPageHeightByRatio;
            usefulWidthPages = sourceWidth / (int) (usefulPerPageWidth / ratio);
            usefulWidthPages = sourceWidth % (int) (usefulPerPageWidth / ratio) == 0
                    ? usefulWidthPages
                    : usefulWidthPages + 1;
        }

        int usefulPerPageWidthByRatio = (int) (usefulPerPageWidth / ratio);
        return new Rectangle(0, 0, usefulPerPageWidthByRatio,
                usefulPerPageHeightByRatio);
    }
}
