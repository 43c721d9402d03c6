/*
 * Paints a Gantt chart's four viewers onto one draw2d Graphics for vector export: the tree header
 * and the timeline across the top, with the task tree and the task bars below them. The public
 * render turns a time range into pixel bounds, and the private render places each part at its
 * offset. The timeline is painted slice by slice while the shared task-bar horizontal range model
 * is scrolled, and that scroll value and the timeline's export mode are restored afterwards. Each
 * part saves and restores the Graphics state, so clips and translations do not carry over into the
 * next part.
 */
package org.fenbevo.ui.gantt.exports.vector;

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
import org.fenbevo.ui.gantt.export.ExportConstants;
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
     * Pixels taken off each scroll step in renderTimelineViewer, so that neighbouring slices
     * overlap by this amount. At 0 the slices meet edge to edge.
     */
    private static int MISSING_WIDTH = 0;

    private GanttViewer ganttViewer;

    public GanttFigureRenderer2(GanttViewer ganttViewer) {
        this.ganttViewer = ganttViewer;
    }

    /**
     * Renders the task tree header, the timeline, the task tree and the task
     * bars for the given time range.
     * 
     * @param graphics
     * @param startTime
     * @param endTime
     * @param origin
     * @param contentClip
     */
    public void render(Graphics graphics, long startTime, long endTime,
            Point origin, Rectangle contentClip) {
        // The tree column is exported up to the right edge of the visible header area, that is the
        // scroll value plus the extent, passed through ExportConstants.round with the column
        // widths.
        TaskTreeHeaderViewer treeHeaderViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel headerRangeModel = treeHeaderViewer.getViewport()
                .getHorizontalRangeModel();
        int treeEnd = headerRangeModel.getValue() + headerRangeModel.getExtent();
        treeEnd = ExportConstants.round(treeEnd, ganttViewer.getWidthsSupport());

        TimelineModel model = ganttViewer.getEditDomain().getTimelineModel();
        // Pixel bounds of the time range, with a 50 px margin on each side. Example: the start
        // lies 300 px after the model's origin date and the range spans 1000 px, so timeStart =
        // 250 and timeEnd = 250 + 1000 + 100 = 1350.
        int timeStart = model
                .getPixelsFromMillis(startTime - model.getOriginDate().getTimeInMillis()) - 50;
        // An empty range (start equals end) gives timeEnd = timeStart, which is a zero-width
        // timeline.
        int timeEnd = (startTime == endTime) ? 0 : model
                .getPixelsFromMillis(endTime - startTime) + 100;
        timeEnd += timeStart;

        render(graphics, origin, 0, treeEnd, timeStart, timeEnd, contentClip);
    }

    /**
     * @param graphics
     * @param origin
     * @param treeStart
     * @param treeEnd
     * @param timeStart
     * @param timeEnd
     * @param contentClip
     *            optional clip for the tree and bar content, null for none
     */
    private void render(Graphics graphics, Point origin, int treeStart,
            int treeEnd, int timeStart, int timeEnd, Rectangle contentClip) {
        // The header parts are drawn at y = 0 and the body parts at origin.y plus the header
        // height. The timeline and bars start one pixel to the right of the tree width.
        TaskTreeHeaderViewer treeHeaderViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        int treeWidth = treeEnd - treeStart;

        int treeHeaderHeight = treeHeaderViewer.getCanvas().getSize().y;

        renderTaskTreeHeaderViewer(graphics, new Point(origin.x, 0), treeStart,
                treeEnd);

        renderTimelineViewer(graphics, new Point(origin.x + treeWidth + 1, 0),
                timeStart, timeEnd);

        // header render ok then
        // 渲染tree
        renderTaskTreeViewer(graphics,
                new Point(origin.x, origin.y + treeHeaderHeight), treeStart,
                treeEnd, contentClip);

        // 渲染bar
        renderTaskBarViewer(graphics, new Point(origin.x + treeWidth + 1,
                origin.y + treeHeaderHeight), timeStart, timeEnd, contentClip);
    }

    /**
     * Renders the task tree header with a splitter line at its right edge.
     * 
     * @param graphics
     * @param origin
     * @param clipStart
     * @param clipEnd
     */
    private void renderTaskTreeHeaderViewer(Graphics graphics, Point origin,
            int clipStart, int clipEnd) {
        // The clip and the background fill are one pixel wider than the tree, which matches the
        // one-pixel gap before the timeline.
        try {
            graphics.pushState();
            graphics.translate(origin.x, origin.y);
            TaskTreeHeaderViewer treeHeaderViewer = ganttViewer
                    .getTaskTreeHeaderViewer();
            int treeHeaderHeight = treeHeaderViewer.getCanvas().getSize().y;
            graphics.clipRect(new Rectangle(0, 0, clipEnd - clipStart + 1,
                    treeHeaderHeight));
            // 重置背景
            graphics.setBackgroundColor(
                    treeHeaderViewer.getCanvas().getBackground());
            graphics.fillRectangle(
                    new Rectangle(0, 0, clipEnd - clipStart + 1,
                            treeHeaderHeight));
            // Shifting by -clipStart lines the painted columns up with an export that starts at
            // clipStart.
            graphics.translate(-clipStart, 0);
            treeHeaderViewer.getViewport().paint(graphics);
            graphics.setLineWidth(1);
            graphics.setForegroundColor(Colors.split());
            TaskTreeWidthsSupport treeWidthSupport = ganttViewer
                    .getWidthsSupport();
            // Each column divider is drawn at sum(i), which is taken here as the x where that
            // column ends.
            for (int i = 0; i < treeWidthSupport.getSize(); i++) {
                int lineX = treeWidthSupport.sum(i);
                graphics.drawLine(lineX, 0, lineX, treeHeaderHeight);
            }
            graphics.setForegroundColor(Colors.header());
            // The two lines just inside clipEnd form the splitter between the tree and the
            // timeline. The same pair is drawn in renderTaskTreeViewer so the edge stays
            // continuous down the page.
            graphics.drawLine(clipEnd - 2, 0, clipEnd - 2, treeHeaderHeight);
            graphics.setForegroundColor(Colors.splitBar());
            graphics.drawLine(clipEnd - 1, 0, clipEnd - 1, treeHeaderHeight);
        } finally {
            graphics.popState();
        }
    }

    /**
     * 只渲染时间栏，不包含下面的正文。Scrolls the task bar range model piece by
     * piece and restores it afterwards.
     * 
     * @param graphics
     * @param origin
     * @param clipStart
     * @param clipEnd
     */
    private void renderTimelineViewer(Graphics graphics, Point origin,
            int clipStart, int clipEnd) {
        // Export mode and the export bounds are set on the timeline model before any painting, and
        // export mode is switched off again in the finally block.
        TimelineModel timelineViewerModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        timelineViewerModel.setExportMode(true);
        timelineViewerModel.setExportStart(clipStart);
        timelineViewerModel.setExportEnd(clipEnd);
        TimelineViewer timelineViewer = ganttViewer.getTimelineViewer();
        TaskBarViewer taskBarViewer = ganttViewer.getTaskBarViewer();
        // The timeline is scrolled through the task bar viewer's horizontal range model, so moving
        // this model is what moves the visible timeline. The original value is kept so it can be
        // restored.
        RangeModel rangeModel = taskBarViewer.getCanvas().getViewport()
                .getHorizontalRangeModel();
        int backupValue = rangeModel.getValue();
        try {
            int orignalRangeValue = clipStart;
            rangeModel.setValue(clipStart);
            // performUpdate brings the timeline figures up to date with the new scroll value
            // before they are painted.
            timelineViewer.getCanvas().getViewport().getUpdateManager()
                    .performUpdate();
            // When the model clamps the requested value, only one pass is made. It is shifted by
            // the difference between the actual and requested value. The early return still runs
            // the restore in finally.
            if (rangeModel.getValue() != clipStart) {
                doRenderTimelineViewer(graphics, origin, clipStart, clipEnd,
                        rangeModel.getValue() - orignalRangeValue);
                return;
            }
            // Each pass paints one viewport-wide slice at its offset from clipStart and then
            // scrolls by one extent. Example: clipStart 250, clipEnd 1350, extent 500 gives slices
            // 250-750 and 750-1250, and the loop stops because 1250 + 500 is not below 1350.
            while (orignalRangeValue
                    + rangeModel.getExtent() - MISSING_WIDTH < clipEnd) {
                doRenderTimelineViewer(graphics, new Point(
                        origin.x + orignalRangeValue - clipStart, origin.y),
                        orignalRangeValue,
                        orignalRangeValue + rangeModel.getExtent(), 0);
                orignalRangeValue = orignalRangeValue + rangeModel.getExtent()
                        - MISSING_WIDTH;
                rangeModel.setValue(orignalRangeValue);
                timelineViewer.getCanvas().getViewport().getUpdateManager()
                        .performUpdate();
            }
            // The last slice runs to clipEnd. If the final scroll was clamped, its painting is
            // shifted by how far the value fell short.
            if (rangeModel.getValue() == orignalRangeValue) {
                doRenderTimelineViewer(graphics, new Point(
                        origin.x + orignalRangeValue - clipStart, origin.y),
                        orignalRangeValue, clipEnd, 0);
            } else {
                doRenderTimelineViewer(graphics, new Point(
                        origin.x + orignalRangeValue - clipStart, origin.y),
                        orignalRangeValue, clipEnd,
                        rangeModel.getValue() - orignalRangeValue);
            }
        } finally {
            timelineViewerModel.setExportMode(false);
            rangeModel.setValue(backupValue);
        }
    }

    /**
     * Paints one timeline slice. The slice is clipped to clipEnd - clipStart wide and filled with
     * the timeline colour, then the timeline layers are painted after shifting by translateX.
     */
    private void doRenderTimelineViewer(Graphics graphics, Point origin,
            int clipStart, int clipEnd, int translateX) {
        TimelineViewer timelineViewer = ganttViewer.getTimelineViewer();
        try {
            // The gantt viewer's renderTextAsPath setting is copied onto the timeline viewer only
            // for this paint. The finally block sets it back to false.
            boolean renderTextAsPath = getProperties()
                    .getBoolean("renderTextAsPath", false);
            timelineViewer.getProperties().set("renderTextAsPath",
                    renderTextAsPath);
            graphics.pushState();
            graphics.translate(origin.x, origin.y);
            int timelineHeight = timelineViewer.getCanvas().getSize().y;
            graphics.clipRect(new Rectangle(0, 0, clipEnd - clipStart,
                    timelineHeight));
            // 重置背景
            graphics.setBackgroundColor(Colors.timeline());
            graphics.fillRectangle(new Rectangle(0, 0, clipEnd - clipStart,
                    timelineHeight));
            graphics.translate(translateX, 0);
            List<IFigure> contents = getUsefulLayers(timelineViewer);
            for (IFigure content : contents)
                content.paint(graphics);
        } finally {
            graphics.popState();
            timelineViewer.getProperties()
                    .set("renderTextAsPath", false);
        }
    }

    /**
     * Renders the task tree with a splitter line at its right edge.
     * 
     * @param graphics
     * @param origin
     * @param treeStart
     * @param treeEnd
     * @param contentClip
     */
    private void renderTaskTreeViewer(Graphics graphics, Point origin,
            int treeStart, int treeEnd, Rectangle contentClip) {
        try {
            graphics.pushState();
            // contentClip is applied before the translation, so it is in the caller's coordinates
            // and not the tree's.
            if (contentClip != null)
                graphics.clipRect(contentClip);
            graphics.translate(origin.x, origin.y);
            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            FreeformLayer layer = (FreeformLayer) taskTreeViewer
                    .getLayer(GEF.LAYER_CONTENTS);
            // The clip height is the full extent of the contents layer, so rows outside the
            // on-screen viewport are exported too.
            int height = layer.getFreeformExtent().height;
            graphics.clipRect(
                    new Rectangle(0, 0, treeEnd - treeStart, height));
            graphics.translate(-treeStart, 0);
            List<IFigure> contents = getUsefulLayers(taskTreeViewer);
            for (IFigure content : contents)
                content.paint(graphics);
            graphics.setForegroundColor(Colors.split());
            TaskTreeWidthsSupport treeWidthSupport = ganttViewer
                    .getWidthsSupport();
            for (int i = 0; i < treeWidthSupport.getSize(); i++) {
                int lineX = treeWidthSupport.sum(i);
                graphics.drawLine(lineX, 0, lineX, height);
            }
            graphics.setForegroundColor(Colors.header());
            graphics.drawLine(treeEnd - 2, 0, treeEnd - 2, height);
            graphics.setForegroundColor(Colors.splitBar());
            graphics.drawLine(treeEnd - 1, 0, treeEnd - 1, height);
        } finally {
            graphics.popState();
        }
    }

    protected GanttViewer getGanttViewer() {
        return ganttViewer;
    }

    /**
     * Paints the task bars, clipped to the same height as the task tree so the two columns end
     * together.
     */
    private void renderTaskBarViewer(Graphics graphics, Point origin,
            int clipStart, int clipEnd, Rectangle contentClip) {
        try {
            graphics.pushState();
            // The content clip starts one pixel lower here than for the tree, so the bars do not
            // paint over the line at the top edge of the content area.
            if (contentClip != null)
                graphics.clipRect(new Rectangle(contentClip.x, contentClip.y + 1,
                        contentClip.width, contentClip.height - 1));
            graphics.translate(origin.x, origin.y);
            TaskBarViewer taskBarViewer = ganttViewer.getTaskBarViewer();
            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            FreeformLayer layer = (FreeformLayer) taskTreeViewer
                    .getLayer(GEF.LAYER_CONTENTS);
            int height = layer.getFreeformExtent().height;
            graphics.clipRect(
                    new Rectangle(0, 0, clipEnd - clipStart, height));
            // Shifting by -clipStart puts the pixel at the time range's start, margin included, at
            // the left of this area.
            graphics.translate(-clipStart, 0);
            List<IFigure> contents = getUsefulLayers(taskBarViewer);
            for (IFigure content : contents)
                content.paint(graphics);
        } finally {
            graphics.popState();
        }
    }

    /**
     * Lists the layers to export for each viewer type, in painting order, so later layers are
     * drawn over earlier ones. Background lines and shadows come first, and dependencies and the
     * timeline layer go over the bar contents. Any other viewer type gives an empty list.
     */
    private List<IFigure> getUsefulLayers(GraphicalViewer viewer) {
        List<IFigure> contents = new ArrayList<IFigure>();
        if (viewer instanceof TimelineViewer) {
            contents.add(viewer.getLayer(GEF.LAYER_CONTENTS));
        } else if (viewer instanceof TaskTreeViewer) {
            contents.add(viewer.getLayer(TaskTreeViewer.LAYER_BACKGROUND_LINE));
            contents.add(viewer.getLayer(GEF.LAYER_CONTENTS));
        } else if (viewer instanceof TaskBarViewer) {
            contents.add(viewer.getLayer(TaskBarViewer.LAYER_BACKGROUND_SHADOW));
            contents.add(viewer.getLayer(GEF.LAYER_CONTENTS));
            contents.add(viewer.getLayer(TaskBarViewer.LAYER_DEPENDENCIES));
            contents.add(viewer.getLayer(TaskBarViewer.LAYER_TIMELINE));
        }
        return contents;
    }

    /**
     * Returns the gantt viewer's properties, or null when no viewer was given.
     */
    private Properties getProperties() {
        if (ganttViewer != null)
            return ganttViewer.getProperties();
        return null;
    }
}
