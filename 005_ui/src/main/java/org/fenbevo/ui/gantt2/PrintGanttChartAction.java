/*
 * Prints the current Gantt chart over as many printer pages as it needs. run gathers four figure
 * layers (timeline, task tree, task bars, dependencies), asks the user for a printer, and
 * initPageAttributes lays the three regions out as one virtual sheet: the timeline at top right,
 * the task tree at bottom left and the bars at bottom right. Each printer page then paints the
 * slice under pageArea. paintPageContent moves pageArea down a column and then to the next column,
 * and sets it to null past the right edge, which ends run's loop. The layout fields hold state
 * only between these calls of a single job.
 */
package org.fenbevo.ui.gantt2;

import org.eclipse.draw2d.FreeformFigure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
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
     * Space added on both the left and the right of the task bar region; draw2d expand(30, 0)
     * moves x left by 30 and widens by 60.
     */
    private static final int TASK_BAR_HORIZONTAL_MARGIN = 30;

    private GanttViewer viewer = null;

    private IFigure taskBarLayer;
    private IFigure dependencyLayer;
    private IFigure taskTreeLayer;
    private IFigure timelineLayer;

    /**
     * Printable client area of the printer, in device units.
     */
    private Rectangle paintArea;
    /**
     * Page-sized window onto totalArea that is printed next; null once every slice has been
     * printed.
     */
    private Rectangle pageArea;
    private Rectangle totalArea;

    /**
     * Each ...Bounds field is the region's extent in its own layer coordinates, and the matching
     * ...Area field is where that region sits on the virtual sheet.
     */
    private Rectangle timelineBounds;
    private Rectangle timelineArea;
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
     * The button stays disabled while no viewer is shown.
     */
    public void setGanttViewer(GanttViewer viewer) {
        this.viewer = viewer;
        setEnabled(viewer != null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // Gives up quietly when there is no live control, when any layer is missing, or when the
        // dialog is cancelled.
        if (viewer == null)
            return;
        Control control = viewer.getControl();
        if (control == null || control.isDisposed())
            return;

        TaskBarViewer barViewer = viewer.getTaskBarViewer();
        taskBarLayer = barViewer.getLayer(GEF.LAYER_CONTENTS);
        dependencyLayer = barViewer.getLayer(TaskBarViewer.LAYER_DEPENDENCIES);
        taskTreeLayer = viewer.getTaskTreeViewer().getLayer(GEF.LAYER_CONTENTS);
        timelineLayer = viewer.getTimelineViewer().getLayer(GEF.LAYER_CONTENTS);

        if (taskBarLayer == null || dependencyLayer == null
                || taskTreeLayer == null || timelineLayer == null)
            return;

        PrintDialog dialog = new PrintDialog(control.getShell());
        PrinterData printerData = dialog.open();
        if (printerData == null)
            return;

        Printer printer = new Printer(printerData);
        try {
            // The viewer's input is assumed to be an ITopic; its title becomes the print job name.
            String jobName = ((ITopic) viewer.getInput()).getTitleText();
            boolean printSucceeded = printer.startJob(jobName);
            if (printSucceeded) {
                initPageAttributes(printer);
                // Stops early if the printer refuses a page; endJob is still called, and the
                // printer is disposed in every case.
                while (pageArea != null) {
                    boolean pageStarted = printer.startPage();
                    if (pageStarted) {
                        paintPage(printer);
                        printer.endPage();
                    } else {
                        break;
                    }
                }
                printer.endJob();
            }
        } finally {
            printer.dispose();
        }
    }

    /**
     * Example: timeline layer (100,0,500,40) grows to height 41; task tree (0,50,200,300) grows to
     * width 201; bars (100,50,500,300) widen to (70,50,560,300), and the timeline takes x 70 and
     * width 560. The areas become timeline (201,0,560,41), tree (0,41,201,300) and bars
     * (201,41,560,300), so totalArea is (0,0,761,341).
     */
    private void initPageAttributes(Printer printer) {
        paintArea = new Rectangle(printer.getClientArea());
        // The extra pixel of timeline height and task tree width is where the separator lines at
        // taskTreeArea.y - 1 and timelineArea.x - 1 are drawn.
        timelineBounds = union(timelineLayer).resize(0, 1);
        taskTreeBounds = union(taskTreeLayer).resize(1, 0);
        taskBarBounds = union(taskBarLayer, dependencyLayer)
                .expand(TASK_BAR_HORIZONTAL_MARGIN, 0);

        // The timeline is given the bars' horizontal span so dates line up over the bars.
        timelineBounds.x = taskBarBounds.x;
        timelineBounds.width = taskBarBounds.width;

        timelineArea = new Rectangle(timelineBounds);
        taskTreeArea = new Rectangle(taskTreeBounds);
        taskBarArea = new Rectangle(taskBarBounds);

        timelineArea.y = 0;
        taskTreeArea.x = 0;

        timelineArea.x = taskTreeArea.x + taskTreeArea.width;
        taskTreeArea.y = timelineArea.y + timelineArea.height;
        taskBarArea.setLocation(timelineArea.x, taskTreeArea.y);

        totalArea = union(timelineArea, taskTreeArea, taskBarArea);

        // Printing starts at the sheet's top-left corner, with a window the size of the printable
        // area.
        pageArea = new Rectangle(paintArea);
        pageArea.setLocation(totalArea.x, totalArea.y);

        borderColor = printer.getSystemColor(SWT.COLOR_GRAY);
    }

    /**
     * The first bounding box is copied, so only the new Rectangle is changed by the later union
     * calls and never a figure's own bounds. All callers pass at least one argument; with none the
     * result would be null.
     */
    private static Rectangle union(Object... figures) {
        Rectangle result = null;
        for (Object figure : figures) {
            if (result == null)
                result = new Rectangle(getBoundingBox(figure));
            else
                result.union(getBoundingBox(figure));
        }
        return result;
    }

    /**
     * Freeform layers report their freeform extent, which can reach negative coordinates; other
     * figures report their bounds, and Rectangles are used as they are.
     */
    private static Rectangle getBoundingBox(Object obj) {
        if (obj instanceof Rectangle)
            return (Rectangle) obj;
        if (obj instanceof FreeformFigure)
            return ((FreeformFigure) obj).getFreeformExtent();
        return ((IFigure) obj).getBounds();
    }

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

    /**
     * Clips to the printable area, then translates so that pageArea's corner lands on paintArea's
     * corner. It draws the outer border, the line under the timeline row and the line left of the
     * bar column, then advances pageArea. Example: a 761x341 sheet with a 600x300 page prints
     * (0,0), (0,300), (600,0), (600,300); then x reaches 1200, which is at least 761, and pageArea
     * becomes null.
     */
    private void paintPageContent(Graphics graphics) {
        graphics.setLineWidth(1);
        graphics.setForegroundColor(borderColor);

        graphics.clipRect(paintArea);
        graphics.translate(paintArea.x - pageArea.x, paintArea.y - pageArea.y);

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

        if (pageArea.y + pageArea.height < totalArea.y + totalArea.height) {
            pageArea.y += pageArea.height;
        } else {
            pageArea.x += pageArea.width;
            pageArea.y = totalArea.y;
        }
        if (pageArea.x >= totalArea.x + totalArea.width)
            pageArea = null;
    }

    /**
     * Regions that miss the current page are skipped. The translation maps the region's layer
     * origin onto its place on the sheet, and a second pushState gives paintFigure a saved state
     * to go back to after each layer; both states are popped at the end.
     */
    private void paintFigures(Graphics graphics, Rectangle targetArea,
            Rectangle boundsArea, IFigure... figures) {
        if (pageArea.intersects(targetArea)) {
            graphics.pushState();
            graphics.translate(targetArea.x - boundsArea.x, targetArea.y
                    - boundsArea.y);
            graphics.pushState();
            for (IFigure figure : figures) {
                paintFigure(graphics, figure);
            }
            graphics.popState();
            graphics.popState();
        }
    }

    /**
     * restoreState returns to the last pushed state without popping it, so the next layer starts
     * from the same translation.
     */
    private void paintFigure(Graphics graphics, IFigure figure) {
        figure.paint(graphics);
        graphics.restoreState();
    }

}
