/*
 * Paints a Gantt chart's four panes (task tree header, timeline, task tree and task bars) onto an
 * SWT GC by painting the live viewers' figures through shifted origins and clips. The public
 * render turns a time span into a pixel range for the right-hand panes and takes the left width
 * from the header viewport. It then paints header and timeline in a top row, with the tree and
 * bars below them. Each pane wraps the GC in its own SWTGraphics, runs it through createGraphics
 * for the optional bounds shift and scale, and disposes it and clears the GC clip when done. The
 * timeline is painted in viewport-sized tiles by scrolling the task bar viewport, whose scroll
 * offset is restored afterwards.
 */
package org.fenbevo.ui.gantt.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.ui.gantt2.viewer.Colors;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskBarViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeHeaderViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeWidthsSupport;
import org.fenbevo.ui.gantt2.viewer.TimelineModel;
import org.fenbevo.ui.gantt2.viewer.TimelineViewer;

public class GanttFigureRenderer {

    /**
     * Subtracted from each tile step in renderTimelineViewer, so consecutive timeline tiles
     * overlap by this many pixels; nothing in this class assigns it, so it keeps the default 0 and
     * tiles abut.
     */
    private static int MISSING_WIDTH;

    private GanttViewer ganttViewer;

    /**
     * Optional region whose top-left corner createGraphics moves to the drawing origin; null means
     * no shift.
     */
    private Rectangle bounds;

    /**
     * Uniform zoom applied by createGraphics; 1 leaves the graphics unscaled.
     */
    private double scale = 1;

    public GanttFigureRenderer(GanttViewer ganttViewer) {
        this.ganttViewer = ganttViewer;
    }

    /**
     * Maps the time span to timeline pixels with a 50-pixel margin on each side. If startTime lies
     * 200 px after the timeline's origin date and the span covers 300 px, start = 150 and end =
     * 150 + 300 + 100 = 550, a 400-pixel strip. Equal start and end times give end = start, so the
     * right-hand panes get zero width. The left pane runs from 0 to the header viewport's visible
     * right edge (scroll value plus extent) as passed through ExportConstants.round.
     */
    public void render(GC gc, long startTime, long endTime, Point origin,
            Rectangle contentClip) {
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
        render(gc, origin, 0, leftWidth, start, end, contentClip);
    }

    /**
     * Header and timeline share the top row at y = 0 whatever origin.y is, while the tree and bars
     * start headerHeight below origin.y. The right-hand panes start leftWidth to the right of
     * origin.x. The header clips one pixel wider than leftWidth and the timeline is painted after
     * it, so the timeline covers that extra column.
     */
    private void render(GC gc, Point origin, int leftStart, int leftEnd,
            int rightStart, int rightEnd, Rectangle contentClip) {

        TaskTreeHeaderViewer headerViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        int leftWidth = leftEnd - leftStart;
        int headerHeight = headerViewer.getCanvas().getSize().y;

        renderTaskTreeHeaderViewer(gc, new Point(origin.x, 0), leftStart,
                leftEnd);
        renderTimelineViewer(gc, new Point(origin.x + leftWidth, 0),
                rightStart, rightEnd);
        renderTaskTreeViewer(gc,
                new Point(origin.x, origin.y + headerHeight), leftStart,
                leftEnd, contentClip);
        renderTaskBarViewer(gc, new Point(origin.x + leftWidth,
                origin.y + headerHeight), rightStart, rightEnd, contentClip);
    }

    /**
     * Paints the header viewport's slice from start to end. The pane is clipped and filled end -
     * start + 1 pixels wide in the canvas background, then shifted left by start so header content
     * at x = start meets the pane's left edge.
     */
    public void renderTaskTreeHeaderViewer(GC gc, Point origin, int start,
            int end) {
        // Everything left on the stack is disposed in finally; peek takes the top entry, which is
        // g0 unless createGraphics pushes another graphics.
        Stack<Graphics> graphicsStack = new Stack<Graphics>();
        SWTGraphics g0 = new SWTGraphics(gc);
        graphicsStack.push(g0);
        this.createGraphics(g0, graphicsStack);

        Graphics g = graphicsStack.peek();
        try {
            g.translate(origin.x, origin.y);

            TaskTreeHeaderViewer headerViewer = ganttViewer
                    .getTaskTreeHeaderViewer();
            int height = headerViewer.getCanvas().getSize().y;

            g.clipRect(new Rectangle(0, 0, end - start + 1, height));
            g.setBackgroundColor(headerViewer.getCanvas().getBackground());
            g.fillRectangle(new Rectangle(0, 0, end - start + 1, height));

            // Drawing below happens in header coordinates, so the separators at
            // widthsSupport.sum(i) and the border at end - 2 and end - 1 land where they sit in
            // the live header.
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
            // Two-pixel border at the right end of the slice, header colour at end - 2 and
            // split-bar colour at end - 1, both inside the clip.
            g.setForegroundColor(Colors.header());
            g.drawLine(end - 2, 0, end - 2, height);
            g.setForegroundColor(Colors.splitBar());
            g.drawLine(end - 1, 0, end - 1, height);
        } finally {
            while (!graphicsStack.isEmpty()) {
                graphicsStack.pop().dispose();
            }
            // draw2d 3.2's SWTGraphics leaves its last clip on the GC; the next pane starts from
            // the whole GC.
            gc.setClipping((org.eclipse.swt.graphics.Rectangle) null);
        }
    }

    /**
     * The timeline model is put into export mode for this pixel range. The task bar viewport's
     * horizontal range model is then scrolled step by step so the timeline can be painted one
     * viewport-width tile at a time. Export mode and the scroll offset are reset in finally, even
     * when painting throws.
     */
    public void renderTimelineViewer(GC gc, Point origin, int start, int end) {
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        timelineModel.setExportMode(true);
        timelineModel.setExportStart(start);
        timelineModel.setExportEnd(end);

        TimelineViewer timelineViewer = ganttViewer.getTimelineViewer();
        TaskBarViewer viewer = ganttViewer.getTaskBarViewer();
        RangeModel domainRange = viewer.getCanvas().getViewport()
                .getHorizontalRangeModel();
        // Current scroll offset, put back in finally so the on-screen view is unchanged after
        // painting.
        int locationInCanvas = domainRange.getValue();

        Stack<Graphics> graphicsStack = new Stack<Graphics>();
        SWTGraphics g0 = new SWTGraphics(gc);
        graphicsStack.push(g0);
        this.createGraphics(g0, graphicsStack);

        Graphics g = graphicsStack.peek();
        try {
            int j = start;
            domainRange.setValue(start);
            // forces revalidation
            timelineViewer.getCanvas().getViewport().getUpdateManager()
                    .performUpdate();

            // A value read back that differs from start means start could not be scrolled to. The
            // whole range is then painted as one part shifted by value - start. For example, with
            // start = -50 and the model holding 0, the content moves 50 pixels right, so timeline
            // pixel 0 lands 50 pixels into the pane.
            if (domainRange.getValue() != start) {
                // the start value is out of range
                doRenderTimelineViewer(g, origin, start, end,
                        domainRange.getValue() - j);
            } else {
                // collect the separate viewports and render them
                while (j + domainRange.getExtent() - MISSING_WIDTH < end) {
                    // Each full tile covers j to j + extent and is placed j - start pixels right
                    // of origin.x. With extent 300, start 150 and end 550, the tile 150 to 450
                    // goes at offset 0; then j becomes 450 and the loop stops, since 450 + 300 is
                    // not below 550.
                    doRenderTimelineViewer(g, new Point(origin.x + j - start,
                            origin.y), j, j + domainRange.getExtent(), 0);
                    // Advance by one viewport width less MISSING_WIDTH, then scroll there and
                    // revalidate so the next tile paints the newly visible content.
                    j += domainRange.getExtent() - MISSING_WIDTH;
                    domainRange.setValue(j);
                    // forces revalidation
                    timelineViewer.getCanvas().getViewport()
                            .getUpdateManager().performUpdate();
                }
                // If the scroll to j was held back at the end of the range, the viewport begins
                // left of j and value - j is negative. For example, with the value held at 400 and
                // j = 450, the content shifts 50 pixels left so pixel 450 still meets the tile
                // edge. The last tile is only end - j wide, 100 pixels in the example.
                if (domainRange.getValue() == j) {
                    // the last part between the end value and the maximum range
                    doRenderTimelineViewer(g, new Point(origin.x + j - start,
                            origin.y), j, end, 0);
                } else {
                    // the last part between the end value and the maximum range
                    doRenderTimelineViewer(g, new Point(origin.x + j - start,
                            origin.y), j, end,
                            domainRange.getValue() - j);
                }
            }
        } finally {
            // Runs even on failure, so the live chart does not stay in export mode or scrolled to
            // the last tile.
            timelineModel.setExportMode(false);
            // revert the visible state after rendering
            domainRange.setValue(locationInCanvas);
            while (!graphicsStack.isEmpty()) {
                graphicsStack.pop().dispose();
            }
            // draw2d 3.2's SWTGraphics leaves its last clip on the GC; the next pane starts from
            // the whole GC.
            gc.setClipping((org.eclipse.swt.graphics.Rectangle) null);
        }
    }

    /**
     * Paints one tile end - start pixels wide and as tall as the timeline canvas, filled with the
     * timeline colour, with the contents layer painted after a horizontal shift of transX. All
     * tiles share one Graphics, so pushState and popState keep each tile's translation and clip
     * from reaching the next.
     */
    private void doRenderTimelineViewer(Graphics g, Point origin, int start,
            int end, int transX) {
        g.pushState();
        try {
            g.translate(origin.x, origin.y);

            TimelineViewer timelineViewer = ganttViewer.getTimelineViewer();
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
        }
    }

    /**
     * Entry point that paints the tree without a content clip.
     */
    public void renderTaskTreeViewer(GC gc, Point origin, int start, int end) {
        renderTaskTreeViewer(gc, origin, start, end, null);
    }

    /**
     * contentClip, when given, is intersected before the origin shift, so it is in the coordinates
     * of the transformed GC rather than the pane's. The vertical clip is the full height of the
     * contents layer's freeform extent, not the visible canvas height.
     */
    private void renderTaskTreeViewer(GC gc, Point origin, int start, int end,
            Rectangle contentClip) {
        Stack<Graphics> graphicsStack = new Stack<Graphics>();
        SWTGraphics g0 = new SWTGraphics(gc);
        graphicsStack.push(g0);
        this.createGraphics(g0, graphicsStack);

        Graphics g = graphicsStack.peek();
        try {
            if (contentClip != null) {
                g.clipRect(contentClip);
            }
            g.translate(origin.x, origin.y);

            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            // Height of the task tree's contents; renderTaskBarViewer reads the same layer, so
            // both lower panes share this height.
            int index = ((FreeformLayer) taskTreeViewer.getLayer(GEF.LAYER_CONTENTS))
                    .getFreeformExtent().height;
            g.clipRect(new Rectangle(0, 0, end - start, index));
            g.translate(-start, 0);

            // Layers are painted in list order, background lines under the contents.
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

            // Same border x positions as in the header, so the split line lines up from header to
            // last row.
            g.setForegroundColor(Colors.header());
            g.drawLine(end - 2, 0, end - 2, index);
            g.setForegroundColor(Colors.splitBar());
            g.drawLine(end - 1, 0, end - 1, index);
        } finally {
            while (!graphicsStack.isEmpty()) {
                graphicsStack.pop().dispose();
            }
            // draw2d 3.2's SWTGraphics leaves its last clip on the GC; the next pane starts from
            // the whole GC.
            gc.setClipping((org.eclipse.swt.graphics.Rectangle) null);
        }
    }

    public void renderTaskBarViewer(GC gc, Point origin, int start, int end) {
        renderTaskBarViewer(gc, origin, start, end, null);
    }

    /**
     * Paints the bar columns from start to end, clipped to the task tree's content height so bars
     * line up with tree rows. Unlike the tree pane, it draws no column separators or border.
     */
    private void renderTaskBarViewer(GC gc, Point origin, int start, int end,
            Rectangle contentClip) {
        Stack<Graphics> graphicsStack = new Stack<Graphics>();
        SWTGraphics g0 = new SWTGraphics(gc);
        graphicsStack.push(g0);
        this.createGraphics(g0, graphicsStack);

        Graphics g = graphicsStack.peek();
        try {

            if (contentClip != null) {
                g.clipRect(contentClip);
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
            while (!graphicsStack.isEmpty()) {
                graphicsStack.pop().dispose();
            }
            // draw2d 3.2's SWTGraphics leaves its last clip on the GC; the next pane starts from
            // the whole GC.
            gc.setClipping((org.eclipse.swt.graphics.Rectangle) null);
        }
    }

    /**
     * Returns the layers to paint for a viewer, back to front, since callers paint in list order:
     * bar shadows go under the bars, and dependency lines and the timeline layer go over them. A
     * viewer of any other type yields an empty list, so nothing is painted.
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

    /**
     * Applies the optional bounds shift and then the scale to each freshly wrapped graphics, so
     * every pane gets the same coordinate transform; with null bounds and a scale of 1 the
     * graphics is left as is.
     */
    protected void createGraphics(Graphics graphics, Stack<Graphics> stack) {
        if (this.bounds != null) {
            graphics.translate(-this.bounds.x, -this.bounds.y);
        }
        if (this.scale != 1) {
            graphics.scale(this.scale);
        }
    }

    protected void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    protected Rectangle getBounds() {
        return bounds;
    }

    protected void setScale(double scale) {
        this.scale = scale;
    }

    protected double getScale() {
        return this.scale;
    }

    protected GanttViewer getGanttViewer() {
        return this.ganttViewer;
    }
}
