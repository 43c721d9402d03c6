/*
 * Paints a Gantt chart's four panes (task tree header, timeline, task tree and task bars) onto one
 * caller-supplied draw2d Graphics. The public render turns a time span into a pixel range for the
 * right-hand panes and takes the left width from the header viewport, then paints the panes in
 * order. Each pane brackets its work with pushState and popState, so one pane's translation and
 * clip are undone before the next. No graphics objects are created or disposed here. The timeline
 * is painted in viewport-sized tiles by scrolling the task bar viewport, whose scroll offset is
 * restored afterwards.
 */
package org.fenbevo.ui.gantt.export;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gantt2.viewer.Colors;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskBarViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeHeaderViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeWidthsSupport;
import org.fenbevo.ui.gantt2.viewer.TimelineModel;
import org.fenbevo.ui.gantt2.viewer.TimelineViewer;

public class GanttFigureRenderer2 {

    /**
     * Tile overlap subtracted from each step in renderTimelineViewer; nothing in this class
     * assigns it, so it stays 0.
     */
    private static int MISSING_WIDTH;

    private GanttViewer ganttViewer;

    public GanttFigureRenderer2(GanttViewer ganttViewer) {
        this.ganttViewer = ganttViewer;
    }

    /**
     * The right-hand range gets 50 pixels of margin before startTime and after endTime. A span
     * starting 80 px past the timeline origin and lasting 120 px yields start = 30 and end = 30 +
     * 220 = 250. Equal times collapse the range to zero width.
     */
    public void render(Graphics graphics, long startTime, long endTime,
            Point origin, Rectangle contentClip) {
        TaskTreeHeaderViewer headerViewer = ganttViewer.getTaskTreeHeaderViewer();
        RangeModel rangeModel = headerViewer.getViewport()
                .getHorizontalRangeModel();
        int viewportEnd = rangeModel.getValue() + rangeModel.getExtent();
        int leftWidth = ExportConstants.round(viewportEnd,
                ganttViewer.getWidthsSupport());

        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        int start = timelineModel.getPixelsFromMillis(startTime
                - timelineModel.getOriginDate().getTimeInMillis())
                - 50;
        int end = start
                + (startTime != endTime ? timelineModel
                        .getPixelsFromMillis(endTime - startTime)
                        + 100 : 0);
        render(graphics, origin, 0, leftWidth, start, end, contentClip);
    }

    /**
     * The header clips one pixel wider than leftWidth, so the timeline and bars start at leftWidth
     * + 1 to sit just past that column. Header and timeline are placed at y = 0 whatever origin.y
     * is; the lower panes start headerHeight below origin.y.
     */
    private void render(Graphics g, Point origin, int leftStart, int leftEnd,
            int rightStart, int rightEnd, Rectangle contentClip) {

        TaskTreeHeaderViewer headerViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        int leftWidth = leftEnd - leftStart;
        int headerHeight = headerViewer.getCanvas().getSize().y;

        renderTaskTreeHeaderViewer(g, new Point(origin.x, 0), leftStart,
                leftEnd);
        renderTimelineViewer(g, new Point(origin.x + leftWidth + 1, 0),
                rightStart, rightEnd);
        renderTaskTreeViewer(g, new Point(origin.x, origin.y + headerHeight),
                leftStart, leftEnd, contentClip);
        renderTaskBarViewer(g, new Point(origin.x + leftWidth + 1, origin.y + headerHeight),
                rightStart, rightEnd, contentClip);
    }

    /**
     * Clips and fills the header slice end - start + 1 pixels wide, then shifts by -start so
     * content at x = start meets the pane edge. It then paints the header viewport, draws
     * separators at widthsSupport.sum(i) and adds a border at end - 2 and end - 1.
     */
    private void renderTaskTreeHeaderViewer(Graphics g, Point origin,
            int start, int end) {
        try {
            // Paired with popState in finally, so this pane's translation and clip do not carry
            // over to the next pane on the shared Graphics.
            g.pushState();
            g.translate(origin.x, origin.y);

            TaskTreeHeaderViewer headerViewer = ganttViewer
                    .getTaskTreeHeaderViewer();
            int height = headerViewer.getCanvas().getSize().y;

            g.clipRect(new Rectangle(0, 0, end - start + 1, height));
            g.setBackgroundColor(headerViewer.getCanvas().getBackground());
            g.fillRectangle(new Rectangle(0, 0, end - start + 1, height));

            g.translate(-start, 0);
            headerViewer.getViewport().paint(g);

            g.setLineWidth(1);
            g.setForegroundColor(Colors.split());
            TaskTreeWidthsSupport widthsSupport = ganttViewer
                    .getWidthsSupport();
            for (int i = 0; i < widthsSupport.getSize(); i++) {
                int x = widthsSupport.sum(i);
                g.drawLine(x, 0, x, height);
            }
            g.setForegroundColor(Colors.header());
            g.drawLine(end - 2, 0, end - 2, height);
            g.setForegroundColor(Colors.splitBar());
            g.drawLine(end - 1, 0, end - 1, height);
        } finally {
            g.popState();
        }
    }

    /**
     * Puts the timeline model into export mode for this pixel range, then scrolls the task bar
     * viewport's horizontal range model to paint the timeline in viewport-sized tiles. The saved
     * scroll offset and export mode are restored in finally.
     */
    private void renderTimelineViewer(Graphics graphics, Point origin,
            int start, int end) {
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        timelineModel.setExportMode(true);
        timelineModel.setExportStart(start);
        timelineModel.setExportEnd(end);

        TimelineViewer timelineViewer = ganttViewer.getTimelineViewer();
        TaskBarViewer viewer = ganttViewer.getTaskBarViewer();
        RangeModel domainRange = viewer.getCanvas().getViewport()
                .getHorizontalRangeModel();
        int locationInCanvas = domainRange.getValue();

        try {
            int j = start;
            domainRange.setValue(start);
            // forces revalidation
            timelineViewer.getCanvas().getViewport().getUpdateManager()
                    .performUpdate();


            // A value read back that differs from start means start could not be scrolled to. The
            // whole range is then painted as one part shifted by value - start, for example 40
            // pixels right when start = -40 and the model holds 0.
            if (domainRange.getValue() != start) {
                // the start value is out of range
                doRenderTimelineViewer(graphics,
                        origin, start, end,
                        domainRange.getValue() - j);
            } else {
                // collect the separate viewports and render them
                while (j + domainRange.getExtent() - MISSING_WIDTH < end) {
                    // Each tile paints j to j + extent at j - start past origin.x. With extent
                    // 200, start 30 and end 250, one tile covers 30 to 230; then j = 230 ends the
                    // loop, since 430 is not below 250.
                    doRenderTimelineViewer(graphics, new Point(origin.x + j - start, origin.y),
                            j, j + domainRange.getExtent(), 0);
                    j += domainRange.getExtent() - MISSING_WIDTH;
                    domainRange.setValue(j);
                    // forces revalidation
                    timelineViewer.getCanvas().getViewport().getUpdateManager()
                            .performUpdate();
                }
                // A held-back final scroll leaves the viewport left of j, so the negative shift
                // value - j realigns pixel j with the tile edge. The last tile is end - j wide, 20
                // pixels in the example.
                if (domainRange.getValue() == j) {
                    // the last part between the end value and the maximum range
                    doRenderTimelineViewer(graphics, new Point(origin.x + j - start, origin.y),
                            j, end, 0);
                } else {
                    // the last part between the end value and the maximum range
                    doRenderTimelineViewer(graphics, new Point(origin.x + j - start, origin.y),
                            j, end,
                            domainRange.getValue() - j);
                }
            }
        } finally {
            // Restored even if painting throws, so the live chart leaves export mode and returns
            // to its earlier scroll offset.
            timelineModel.setExportMode(false);
            // revert the visible state after rendering
            domainRange.setValue(locationInCanvas);
        }
    }

    /**
     * Paints one tile, clipped and filled end - start pixels wide and as tall as the timeline
     * canvas, then shifted by transX before the contents layer is painted. The chart-level
     * renderTextAsPath flag (default false) is copied to the timeline viewer's properties for this
     * paint. In finally it is set to false, whatever its earlier value.
     */
    private void doRenderTimelineViewer(Graphics g, Point origin, int start,
            int end, int transX) {
        TimelineViewer timelineViewer = ganttViewer.getTimelineViewer();
        try {
            Properties properties = getProperties();
            boolean useAdvancedRenderer = properties.getBoolean(
                    "renderTextAsPath", false);
            timelineViewer.getProperties()
                    .set("renderTextAsPath",
                            useAdvancedRenderer);

            g.pushState();
            g.translate(origin.x, origin.y);

            int height = timelineViewer.getCanvas().getSize().y;

            g.clipRect(new Rectangle(0, 0, end - start, height));
            g.setBackgroundColor(Colors.timeline());
            g.fillRectangle(new Rectangle(0, 0, end - start, height));

            g.translate(transX, 0);

            List<IFigure> figures = getUsefulLayers(timelineViewer);
            for (IFigure figure : figures) {
                figure.paint(g);
            }
        } finally {
            g.popState();
            timelineViewer.getProperties()
                    .set("renderTextAsPath", false);
        }
    }

    /**
     * Paints the tree columns from start to end, down to the height of the tree's contents layer.
     * A non-null contentClip is intersected before the origin shift, so it is in the caller's
     * coordinates.
     */
    private void renderTaskTreeViewer(Graphics g, Point origin, int start,
            int end, Rectangle contentClip) {
        try {
            g.pushState();
            if (contentClip != null) {
                g.clipRect(contentClip);
            }
            g.translate(origin.x, origin.y);

            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            int index = ((FreeformLayer) taskTreeViewer.getLayer(GEF.LAYER_CONTENTS))
                    .getFreeformExtent().height;
            g.clipRect(new Rectangle(0, 0, end - start, index));
            g.translate(-start, 0);

            List<IFigure> figures = getUsefulLayers(taskTreeViewer);
            for (IFigure figure : figures) {
                figure.paint(g);
            }

            g.setForegroundColor(Colors.split());
            TaskTreeWidthsSupport widthsSupport = ganttViewer
                    .getWidthsSupport();
            for (int i = 0; i < widthsSupport.getSize(); i++) {
                int x = widthsSupport.sum(i);
                g.drawLine(x, 0, x, index);
            }

            // Same border x positions as in the header, so the split line lines up across both
            // panes.
            g.setForegroundColor(Colors.header());
            g.drawLine(end - 2, 0, end - 2, index);
            g.setForegroundColor(Colors.splitBar());
            g.drawLine(end - 1, 0, end - 1, index);
        } finally {
            g.popState();
        }
    }

    /**
     * Paints the bars down to the tree contents' height so bars and rows line up; it draws no
     * separators or border.
     */
    private void renderTaskBarViewer(Graphics g, Point origin, int start,
            int end, Rectangle contentClip) {
        try {
            g.pushState();

            if (contentClip != null) {
                // The content clip drops its top row (y + 1, height - 1), so nothing is painted on
                // the first pixel row of the clip area.
                g.clipRect(new Rectangle(contentClip.x, contentClip.y + 1,
                        contentClip.width, contentClip.height - 1));
            }

            g.translate(origin.x, origin.y);

            TaskBarViewer taskBarViewer = ganttViewer.getTaskBarViewer();
            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            int index = ((FreeformLayer) taskTreeViewer.getLayer(GEF.LAYER_CONTENTS))
                    .getFreeformExtent().height;
            g.clipRect(new Rectangle(0, 0, end - start, index));
            g.translate(-start, 0);

            List<IFigure> figures = getUsefulLayers(taskBarViewer);
            for (IFigure figure : figures) {
                figure.paint(g);
            }

        } finally {
            g.popState();
        }
    }

    /**
     * Layers in painting order, back to front; any other viewer type gives an empty list, so
     * nothing is painted.
     */
    private List<IFigure> getUsefulLayers(GraphicalViewer viewer) {
        List<IFigure> figures = new ArrayList<IFigure>();
        if (viewer instanceof TimelineViewer) {
            figures.add(viewer.getLayer(GEF.LAYER_CONTENTS));
        } else if (viewer instanceof TaskTreeViewer) {
            figures.add(viewer.getLayer(TaskTreeViewer.LAYER_BACKGROUND_LINE));
            figures.add(viewer.getLayer(GEF.LAYER_CONTENTS));
        } else if (viewer instanceof TaskBarViewer) {
            figures.add(viewer.getLayer(TaskBarViewer.LAYER_BACKGROUND_SHADOW));
            figures.add(viewer.getLayer(GEF.LAYER_CONTENTS));
            figures.add(viewer.getLayer(TaskBarViewer.LAYER_DEPENDENCIES));
            figures.add(viewer.getLayer(TaskBarViewer.LAYER_TIMELINE));
        }
        return figures;
    }

    protected GanttViewer getGanttViewer() {
        return this.ganttViewer;
    }


    /**
     * Chart-level properties, or null when no gantt viewer was given.
     */
    private Properties getProperties() {
        if (ganttViewer != null) {
            return ganttViewer.getProperties();
        }
        return null;
    }
}
