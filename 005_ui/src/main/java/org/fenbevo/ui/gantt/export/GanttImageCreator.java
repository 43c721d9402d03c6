package org.fenbevo.ui.gantt.export;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.gef.GEF;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeHeaderViewer;
import org.fenbevo.ui.internal.print.PrintUtils;

/**
 * Renders the chart between the settings' start and end times as one image, and as one image per
 * page of the settings' page grid. A page repeats the task tree header and holds whole rows; the
 * pages are laid out as GanttPdfExporter lays out its PDF pages, on the page bounds less the
 * page margins.
 */
public class GanttImageCreator extends GanttFigureRenderer {

    protected IDialogSettings settings;

    private Display display;

    private Image wholeImage = null;

    private Image[] singleImages = null;

    private boolean headerImageValid = false;

    private boolean contentImageValid = false;

    public GanttImageCreator(Display display, GanttViewer ganttViewer,
            IDialogSettings settings) {
        super(ganttViewer);
        this.display = display;
        this.settings = settings;
    }

    /**
     * The print margins (inches at the default resolution) plus the header and footer lines.
     */
    protected Insets getPageMargins() {
        return new Insets(
                ExportConstants.toPixel(getDouble(ExportConstants.TOP_MARGIN))
                        + PrintUtils.getHeaderHeight(settings,
                                ExportConstants.DEFAULT_DPI),
                ExportConstants.toPixel(getDouble(ExportConstants.LEFT_MARGIN)),
                ExportConstants.toPixel(getDouble(ExportConstants.BOTTOM_MARGIN))
                        + PrintUtils.getBottomHeight(settings,
                                ExportConstants.DEFAULT_DPI),
                ExportConstants.toPixel(getDouble(ExportConstants.RIGHT_MARGIN)));
    }

    /**
     * The printed page at the default resolution, landscape unless the orientation is portrait.
     */
    protected Dimension getPageBounds() {
        boolean portrait = getInt(ExportConstants.ORIENTATION,
                ExportConstants.DEFAULT_ORIENTATION) == 1;
        return portrait ? new Dimension(ExportConstants.PAGE_SHORT,
                ExportConstants.PAGE_LENGTH) : new Dimension(
                ExportConstants.PAGE_LENGTH, ExportConstants.PAGE_SHORT);
    }

    public void setHeaderImageValid(boolean valid) {
        this.headerImageValid = valid;
    }

    public void setContentImageValid(boolean valid) {
        this.contentImageValid = valid;
    }

    /**
     * False when the chart makes no image or one too large to make.
     */
    public boolean checkImage() {
        Dimension size = getSourceSize();
        return size.width > 0 && size.height > 0
                && (long) size.width * size.height <= ExportConstants.MAX_IMAGE_SIZE;
    }

    /**
     * Disposes the images that are no longer valid.
     */
    public void releaseResource() {
        if (!contentImageValid && wholeImage != null) {
            wholeImage.dispose();
            wholeImage = null;
        }
        if (!headerImageValid && singleImages != null) {
            for (Image image : singleImages)
                image.dispose();
            singleImages = null;
        }
    }

    /**
     * The whole chart, or null when checkImage fails.
     */
    public Image createPrintPreviewDetailedImage() {
        if (wholeImage == null && checkImage()) {
            Dimension size = getSourceSize();
            wholeImage = new Image(display, size.width, size.height);
            GC gc = new GC(wholeImage);
            try {
                render(gc, getStartTime(), getEndTime(), new Point(0, 0), null);
            } finally {
                gc.dispose();
            }
        }
        contentImageValid = true;
        return wholeImage;
    }

    /**
     * One image per page, row by row; pages past the chart are blank.
     */
    public Image[] getSingleImages() {
        if (singleImages == null && checkImage()) {
            int[] layout = getPageLayout();
            int widthPages = getInt(ExportConstants.WIDTH_PAGES, 1);
            int heightPages = getInt(ExportConstants.HEIGHT_PAGES, 1);
            int headerHeight = getHeaderHeight();
            singleImages = new Image[widthPages * heightPages];
            for (int j = 0; j < heightPages; j++) {
                for (int i = 0; i < widthPages; i++) {
                    Image image = new Image(display, layout[0], layout[1]);
                    if (i < layout[2] && j < layout[3]) {
                        GC gc = new GC(image);
                        try {
                            render(gc, getStartTime(), getEndTime(), new Point(
                                    -i * layout[0], -j * (layout[1] - headerHeight)),
                                    new Rectangle(0, headerHeight, layout[0],
                                            layout[1] - headerHeight));
                        } finally {
                            gc.dispose();
                        }
                    }
                    singleImages[j * widthPages + i] = image;
                }
            }
        }
        headerImageValid = true;
        return singleImages;
    }

    /**
     * [page width, page height] in chart pixels, with [pages across, pages down] that the chart
     * fills, from the page counts, the "aspectRatioLocked" and "fillHeight" settings: the chart
     * is scaled to fill the pages across or down, and a page holds the header and whole rows.
     */
    protected int[] getPageLayout() {
        Dimension page = getPageBounds().getCopy().shrink(
                getPageMargins().getWidth(), getPageMargins().getHeight());
        Dimension source = getSourceSize();
        int headerHeight = getHeaderHeight();
        int contentHeight = source.height - headerHeight;
        int widthPages = getInt(ExportConstants.WIDTH_PAGES, 1);
        int heightPages = getInt(ExportConstants.HEIGHT_PAGES, 1);
        double widthScale = (double) page.width * widthPages / source.width;
        double heightScale = getHeightScale(page.height, heightPages, contentHeight,
                headerHeight);
        boolean fillWidth = settings.getBoolean(ExportConstants.ASPECT_RATIO_LOCKED) ? !settings
                .getBoolean(ExportConstants.FILL_HEIGHT) : widthScale <= heightScale;
        double scale = fillWidth ? widthScale : heightScale;
        int rows = ((int) (page.height / scale) - headerHeight)
                / ExportConstants.ITEM_HEIGHT;
        int pageHeight = headerHeight + Math.max(rows, 1) * ExportConstants.ITEM_HEIGHT;
        int pageWidth = (int) (page.width / scale);
        return new int[] { pageWidth, pageHeight,
                (source.width + pageWidth - 1) / pageWidth,
                (contentHeight + pageHeight - headerHeight - 1)
                        / (pageHeight - headerHeight) };
    }

    private static double getHeightScale(int pageHeight, int heightPages,
            int contentHeight, int headerHeight) {
        double scale = (double) pageHeight * heightPages
                / (contentHeight + heightPages * headerHeight);
        int h = (int) (pageHeight / scale) - headerHeight;
        int rows = (h + ExportConstants.ITEM_HEIGHT - 1) / ExportConstants.ITEM_HEIGHT;
        return (double) pageHeight
                / (headerHeight + rows * ExportConstants.ITEM_HEIGHT);
    }

    private int getHeaderHeight() {
        return getGanttViewer().getTaskTreeHeaderViewer().getCanvas().getSize().y;
    }

    /**
     * The left column up to the header's visible end, the time range with 100 pixels more, and
     * the header with every row.
     */
    private Dimension getSourceSize() {
        GanttViewer viewer = getGanttViewer();
        TaskTreeHeaderViewer headerViewer = viewer.getTaskTreeHeaderViewer();
        RangeModel range = headerViewer.getViewport().getHorizontalRangeModel();
        int leftWidth = ExportConstants.round(range.getValue() + range.getExtent(),
                viewer.getWidthsSupport());
        long start = getStartTime();
        long end = getEndTime();
        int rightWidth = start == end ? 0 : viewer.getEditDomain()
                .getTimelineModel().getPixelsFromMillis(end - start) + 100;
        int contentHeight = ((FreeformLayer) viewer.getTaskTreeViewer().getLayer(
                GEF.LAYER_CONTENTS)).getFreeformExtent().height;
        return new Dimension(leftWidth + rightWidth, getHeaderHeight()
                + contentHeight);
    }

    private long getStartTime() {
        return getLong(ExportConstants.START_TIME);
    }

    private long getEndTime() {
        return getLong(ExportConstants.END_TIME);
    }

    /**
     * Without a stored time, the timeline's origin.
     */
    private long getLong(String key) {
        try {
            return settings.getLong(key);
        } catch (NumberFormatException e) {
            return getGanttViewer().getEditDomain().getTimelineModel()
                    .getOriginDate().getTimeInMillis();
        }
    }

    private int getInt(String key, int defaultValue) {
        try {
            return settings.getInt(key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private double getDouble(String key) {
        try {
            return settings.getDouble(key);
        } catch (NumberFormatException e) {
            return ExportConstants.DEFAULT_MARGIN;
        }
    }

    public void dispose() {
        setHeaderImageValid(false);
        setContentImageValid(false);
        releaseResource();
    }

}
