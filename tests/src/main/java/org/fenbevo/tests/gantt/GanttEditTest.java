/*
 * Drives the Gantt chart's tree and bar viewers with simulated mouse and key events, then checks
 * the task data left in the map. Each test gets a fresh GanttCharts fixture from openChart, whose
 * bar viewer and command stack the helpers share, and closeChart hides the view and closes the
 * editors afterwards. The first test renames a task, moves and re-dates bars, links and unlinks
 * two tasks, then undoes all five commands. The other two clear a start date with Delete in the
 * picker, and check that a second link of the same pair is refused with a dialog.
 */
package org.fenbevo.tests.gantt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.viewer.DependencyConnectionPart;
import org.fenbevo.ui.gantt2.viewer.GanttSelectTool;
import org.fenbevo.ui.gantt2.viewer.TaskBarPart;
import org.fenbevo.ui.gantt2.viewer.TaskBarViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeItemPart;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.DependencyEditDialog;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class GanttEditTest {

    private GanttCharts chart;

    /**
     * Bars are looked up in this viewer, and the bar and link drags are sent to it.
     */
    private TaskBarViewer bars;

    /**
     * The editor's stack, so every edit made in the chart can be undone from here.
     */
    private ICommandStack stack;

    @BeforeEach
    public void openChart() throws Exception {
        // Building the fixture opens the editor and adds the three tasks before the view is shown,
        // so the chart opens with them already in it.
        chart = new GanttCharts();
        chart.showView();
        bars = chart.viewer.getTaskBarViewer();
        stack = chart.editor.getCommandStack();
    }

    @AfterEach
    public void closeChart() {
        chart.close();
    }

    private TaskBarPart bar(ITopic task) {
        // Casts whatever part the bar viewer maps to the topic; a part of another type would end
        // the test with a ClassCastException.
        return (TaskBarPart) bars.findPart(task);
    }

    private static Calendar start(ITopic task) {
        // Compared with Calendar.equals, so the time and calendar settings must match, not only
        // the day.
        return TaskInfoUtils.calculateStartDateInfo(task).date;
    }

    private static Point middle(Rectangle r) {
        // Integer division truncates: a 25 by 10 rectangle at the origin gives the point (12, 5).
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    /** Drags from Design's finish to Build's start, as a dependency of Build on Design. */
    private void linkDesignToBuild() throws Exception {
        // Design's bar is preselected, after a reset to none, before the press. The drag then
        // starts 11 pixels right of the bar's right edge at mid-height and ends 2 pixels inside
        // Build's left edge, the finish and start that make the link finish-to-start.
        bars.setPreselected(null);
        bars.setPreselected(bar(chart.design));
        Rectangle from = bar(chart.design).getBarFigure().getBounds();
        Rectangle to = bar(chart.build).getBarFigure().getBounds();
        GanttCharts.drag(bars, bar(chart.design), new Point(from.right() + 11, middle(from).y),
                bar(chart.build), new Point(to.x + 2, middle(to).y));
    }

    @Test
    public void cellsBarsAndDependenciesAreEditedAsUndoableCommands() throws Exception {
        // A click in the middle of Design's title cell opens an inline Text on the tree canvas;
        // the first Text found there is taken to be that editor.
        TaskTreeItemPart row = (TaskTreeItemPart) chart.viewer.getTaskTreeViewer()
                .findPart(chart.design);
        GanttCharts.click(chart.viewer.getTaskTreeViewer(), row,
                middle(row.getTitle().getBounds()));
        Text title = Workbench.find(chart.viewer.getTaskTreeViewer().getCanvas(), Text.class)
                .get(0);
        title.setText("Design review");
        Event enter = new Event();
        enter.character = SWT.CR;
        // Enter is sent as a KeyDown with the CR character; it commits the text as a title change
        // and returns the domain to the select tool.
        title.notifyListeners(SWT.KeyDown, enter);
        GanttCharts.settle();
        assertEquals("Design review", chart.design.getTitleText());
        assertTrue(chart.viewer.getEditDomain().getActiveTool() instanceof GanttSelectTool);

        // Days view: 25 pixels a day.
        Rectangle design = bar(chart.design).getBarFigure().getBounds();
        // A 50 pixel drag of the bar's middle moves Design by 50 / 25 = 2 days, so it starts two
        // days later.
        GanttCharts.drag(bars, bar(chart.design), middle(design), bar(chart.design),
                middle(design).getTranslated(50, 0));
        assertEquals(GanttCharts.day("2026-3-4").date, start(chart.design));

        Rectangle build = bar(chart.build).getBarFigure().getBounds();
        Rectangle notes = bar(chart.notes).getBarFigure().getBounds();
        // Notes has no dates, yet its row is dragged from the x where Build starts to 50 pixels
        // further. Notes then takes Build's start and 50 / 25 = 2 days.
        GanttCharts.drag(bars, bar(chart.notes), new Point(build.x, middle(notes).y),
                bar(chart.notes), new Point(build.x + 50, middle(notes).y));
        assertEquals(GanttCharts.day("2026-3-9").date, start(chart.notes));
        assertEquals(2, TaskInfoUtils.getDurationInfo(chart.notes).getDays());

        linkDesignToBuild();
        // The fixture gives Build no dependency, so the one just drawn is the first.
        Dependency dependency = TaskInfoUtils.getDependencies(chart.build).get(0);
        assertEquals(chart.design, dependency.getPredecessor());
        assertEquals("FS", dependency.getType());
        // The dependency is the model of its connection part, so findPart on it gives the line
        // drawn between the two bars.
        DependencyConnectionPart line = (DependencyConnectionPart) bars.findPart(dependency);
        assertTrue(line.getFigure().isVisible());

        // The double-click on the line opens the dependency dialog, which is answered with its
        // Remove button, found by id.
        Widgets.whenOpen(DependencyEditDialog.class,
                shell -> GanttCharts.press(shell, DependencyEditDialog.REMOVE_ID),
                () -> bars.getEditDomain().handleMouseDoubleClick(
                        new MouseEvent(line, middle(line.getFigure().getBounds()), true), bars));
        GanttCharts.settle();
        assertTrue(TaskInfoUtils.getDependencies(chart.build).isEmpty());

        // The title, the move, the new dates, the link and its removal.
        for (int i = 0; i < 5; i++)
            stack.undo();
        // After five undos the title and Design's start are back, and Notes has no task info at
        // all.
        assertEquals("Design", chart.design.getTitleText());
        assertEquals(GanttCharts.day("2026-3-2").date, start(chart.design));
        assertTrue(TaskInfoUtils.isAllTaskInfosClean(chart.notes));
    }

    @Test
    public void deleteInTheStartDatePickerClearsTheTaskDates() throws Exception {
        TaskTreeItemPart row = (TaskTreeItemPart) chart.viewer.getTaskTreeViewer()
                .findPart(chart.design);
        // The x is 20 pixels past the width that sum(0) gives, at the row's mid-height, which
        // lands in Design's start-date cell and opens a CLabel picker on the canvas.
        GanttCharts.click(chart.viewer.getTaskTreeViewer(), row,
                new Point(chart.viewer.getWidthsSupport().sum(0) + 20,
                        middle(row.getTitle().getBounds()).y));
        CLabel picker = Workbench.find(chart.viewer.getTaskTreeViewer().getCanvas(),
                CLabel.class).get(0);
        Event delete = new Event();
        delete.keyCode = SWT.DEL;
        // Delete is sent as a key code, not a character; it clears the start date, after which
        // getStartDateInfo returns null.
        picker.notifyListeners(SWT.KeyDown, delete);
        GanttCharts.settle();
        assertNull(TaskInfoUtils.getStartDateInfo(chart.design));
    }

    @Test
    public void aSecondDependencyOfTheSamePairIsRefused() throws Exception {
        linkDesignToBuild();
        // A one-element array, so the lambda can keep the title of the dialog that opens.
        final String[] dialog = new String[1];
        Widgets.whenOpen(MessageDialog.class, shell -> dialog[0] = shell.getText(), () -> {
            linkDesignToBuild();
            return null;
        });
        assertEquals(GanttMessages.TaskBarDependencyAnchorsFeedback_InvalidDependencyDialog_windowTitle,
                dialog[0]);
        List<Dependency> dependencies = TaskInfoUtils.getDependencies(chart.build);
        // The refused link leaves only the first.
        assertEquals(1, dependencies.size());
    }

}
