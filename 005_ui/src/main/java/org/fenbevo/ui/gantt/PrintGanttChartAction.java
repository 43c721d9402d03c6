/*
 * Prints the Gantt chart of the viewer given to setGanttViewer. It combines the timeline, task
 * tree, task bar and dependency layers into one layout and tiles that layout across as many
 * printer pages as needed. run collects the layers and opens the print dialog. initPageAttributes
 * computes each layer's source bounds and its target area in the layout. paintPageContent draws
 * one page-sized window of the layout and then moves that window on. The fields carry this state
 * between calls during one print job, and the loop ends when pageArea becomes null.
 */
package org.fenbevo.ui.gantt;

import org.eclipse.draw2d.FreeformFigure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.GEF;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskBarViewer;

public class PrintGanttChartAction extends Action {

    /**
     * Horizontal space added on each side of the task bar and dependency content; expand adds it
     * to both left and right.
     */
    private static final int TASK_BAR_HORIZONTAL_MARGIN = 30;

    private GanttViewer viewer = null;

    //layer
    private IFigure taskBarLayer;

    private IFigure dependencyLayer;

    private IFigure taskTreeLayer;

    private IFigure timelineLayer;

    //areas
    private Rectangle paintArea; //只读attribute：实际打印范围

    private Rectangle pageArea; //临时变量：当前页的范围

    private Rectangle totalArea; //只读attribute：总范围

    private Rectangle timelineBounds; //原始范围

    private Rectangle timelineArea; //转换后范围

    private Rectangle taskTreeBounds;

    private Rectangle taskTreeArea;

    private Rectangle taskBarBounds;

    private Rectangle taskBarArea;

    private Color borderColor;

    public PrintGanttChartAction() {
        setText(WorkbenchMessages.Workbench_print);
        setToolTipText(WorkbenchMessages.Workbench_printToolTip);
        setImageDescriptor(WorkbenchImages
                .getImageDescriptor("IMG_ETOOL_PRINT_EDIT")); //$NON-NLS-1$
        setDisabledImageDescriptor(WorkbenchImages
                .getImageDescriptor("IMG_ETOOL_PRINT_EDIT_DISABLED")); //$NON-NLS-1$
    }

    /**
     * The action is enabled only while a viewer is set.
     */
    public void setGanttViewer(GanttViewer viewer) {
        this.viewer = viewer;
        setEnabled(viewer != null);
    }

    @Override
    public void run() {
        if (viewer == null)
            return;

        Control c = viewer.getControl();
        if (c == null || c.isDisposed())
            return;

        //get layer
        TaskBarViewer taskBarViewer = viewer.getTaskBarViewer();
        taskBarLayer = taskBarViewer.getLayer(GEF.LAYER_CONTENTS);
        dependencyLayer = taskBarViewer
                .getLayer(TaskBarViewer.LAYER_DEPENDENCIES);
        taskTreeLayer = viewer.getTaskTreeViewer()
                .getLayer(GEF.LAYER_CONTENTS);
        timelineLayer = viewer.getTimelineViewer()
                .getLayer(GEF.LAYER_CONTENTS);

        // All four layers are needed to build the layout; if any is missing, nothing is printed.
        if (taskBarLayer == null || dependencyLayer == null
                || taskTreeLayer == null || timelineLayer == null) {
            return;
        }

        PrintDialog dialog = new PrintDialog(c.getShell());
        PrinterData pd = dialog.open();
        // A null result means the dialog was cancelled.
        if (pd == null)
            return;

        Printer printer = new Printer(pd);
        try {
            // The viewer's input must be an ITopic; its title becomes the print job name.
            String jobName = ((ITopic) viewer.getInput()).getTitleText();
            if (printer.startJob(jobName)) {
                initPageAttributes(printer);
                // Each pass prints one page. paintPageContent advances pageArea and sets it to
                // null after the last column, and a page that cannot be started ends the job
                // early.
                while (pageArea != null) {
                    if (printer.startPage()) {
                        paintPage(printer);
                        printer.endPage();
                    } else {
                        break;
                    }
                }
                printer.endJob();
            }
        } finally {
            // The Printer holds native resources, so it is released even when painting throws.
            printer.dispose();
        }
    }

    private void initPageAttributes(Printer printer) {
        //paintArea
        paintArea = new Rectangle(printer.getClientArea());

        //others areas
        timelineBounds = union(timelineLayer).resize(0, 1);
        // Each region grows by one pixel (the timeline taller, the task tree wider). The separator
        // lines in paintPageContent are drawn on those extra rows and columns.
        taskTreeBounds = union(taskTreeLayer).resize(1, 0);
        taskBarBounds = union(taskBarLayer, dependencyLayer).expand(
                TASK_BAR_HORIZONTAL_MARGIN, 0);

        // The timeline takes the task bar's horizontal extent, so its columns sit directly above
        // the bars they describe.
        timelineBounds.x = taskBarBounds.x;
        timelineBounds.width = taskBarBounds.width;

        timelineArea = new Rectangle(timelineBounds);
        taskTreeArea = new Rectangle(taskTreeBounds);
        taskBarArea = new Rectangle(taskBarBounds);

        // The layout puts the timeline across the top, the task tree down the left and the bars in
        // the lower right. For example, a tree 200 wide and a timeline 40 tall place the timeline
        // at (200,0), the tree at (0,40) and the bars at (200,40).
        timelineArea.y = 0;
        taskTreeArea.x = 0;

        timelineArea.x = taskTreeArea.x + taskTreeArea.width;
        taskTreeArea.y = timelineArea.y + timelineArea.height;
        taskBarArea.setLocation(timelineArea.x, taskTreeArea.y);

        totalArea = union(timelineArea, taskTreeArea, taskBarArea);

        // The first page window has the size of the printer client area and starts at the layout's
        // top-left corner.
        pageArea = new Rectangle(paintArea);
        pageArea.setLocation(totalArea.x, totalArea.y);

        borderColor = printer
                .getSystemColor(org.eclipse.swt.SWT.COLOR_GRAY);
    }

    /**
     * Returns a new rectangle covering all arguments, which may be Rectangles or figures, so the
     * figures' own bounds are not modified. Returns null when no arguments are given.
     */
    private static Rectangle union(Object... figures) {
        Rectangle r = null;

        for (Object figure : figures) {
            if (r == null) {
                r = new Rectangle(getBoundingBox(figure));
            } else {
                r.union(getBoundingBox(figure));
            }
        }

        return r;
    }

    /**
     * Freeform layers are measured by their freeform extent instead of getBounds. A Rectangle is
     * returned as it is, and any other object must be an IFigure.
     */
    private static Rectangle getBoundingBox(final Object obj) {
        if (obj instanceof Rectangle)
            return ((Rectangle) obj);
        else if (obj instanceof FreeformFigure)
            return ((FreeformFigure) obj).getFreeformExtent();

        return ((IFigure) obj).getBounds();
    }

    /**
     * Graphics and GC are disposed in reverse order of creation, even if painting fails.
     */
    private void paintPage(Printer printer) {
        GC gc = new GC(printer);
        try {
            Graphics graphics = new SWTGraphics(gc);
            try {
                paintPageContent(graphics);
            } finally {
                graphics.dispose();
            }
        } finally {
            gc.dispose();
        }
    }

    private void paintPageContent(Graphics graphics) {
        graphics.setLineWidth(1);
        graphics.setForegroundColor(borderColor);

        // Clipping to the client area keeps content outside this page's window off the paper.
        graphics.clipRect(paintArea);

        // Shifts layout coordinates so pageArea's top-left lands on the printable area's top-left.
        // For example, a paintArea at (50,50) and a pageArea at (0,1000) translate by (50,-950).
        graphics.translate(paintArea.x - pageArea.x, paintArea.y - pageArea.y);

        // Draws the outer border plus the line under the timeline and the line right of the task
        // tree; those two lines fall on the pixels added in initPageAttributes.
        graphics.drawRectangle(totalArea.x, totalArea.y, totalArea.width - 1,
                totalArea.height - 1);
        graphics.drawLine(totalArea.x, taskTreeArea.y - 1, totalArea.x
                + totalArea.width, taskTreeArea.y - 1);
        graphics.drawLine(timelineArea.x - 1, totalArea.y, timelineArea.x - 1,
                totalArea.y + totalArea.height);

        paintFigures(graphics, timelineArea, timelineBounds, timelineLayer);

        paintFigures(graphics, taskTreeArea, taskTreeBounds, taskTreeLayer);

        paintFigures(graphics, taskBarArea, taskBarBounds, taskBarLayer,
                dependencyLayer);

        // advance to the next page: down first, then to the next column
        if (pageArea.y + pageArea.height < totalArea.y + totalArea.height) {
            pageArea.y = pageArea.y + pageArea.height;
        } else {
            pageArea.x = pageArea.x + pageArea.width;
            pageArea.y = totalArea.y;
        }

        // Null ends the loop in run once the window has passed the last column. For example, with
        // a layout 1500 wide and pages 1000 wide, columns start at x 0 and 1000, and the next x of
        // 2000 stops printing.
        if (pageArea.x >= totalArea.x + totalArea.width) {
            pageArea = null;
        }
    }

    /**
     * Regions that do not overlap the current page are skipped. The translation maps a layer's
     * original bounds onto its area in the layout. The second pushState gives paintFigure a saved
     * state to restore after each figure.
     */
    private void paintFigures(Graphics graphics, Rectangle area,
            Rectangle bounds, IFigure... figures) {
        if (pageArea.intersects(area)) {
            graphics.pushState();
            graphics.translate(area.x - bounds.x, area.y - bounds.y);
            graphics.pushState();
            for (IFigure figure : figures) {
                paintFigure(graphics, figure);
            }
            graphics.popState();
            graphics.popState();
        }
    }

    /**
     * restoreState returns to the state pushed last in paintFigures, so each figure in a region
     * starts from the same translation, clip and colours.
     */
    private void paintFigure(Graphics graphics, IFigure figure) {
        figure.paint(graphics);
        graphics.restoreState();
    }

}
