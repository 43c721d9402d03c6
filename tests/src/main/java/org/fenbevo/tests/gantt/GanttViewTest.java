/*
 * Tests the Gantt chart view, its dialog part, and the Gantt command against a map that
 * GanttCharts opens before each test and closes after it. Each test reaches the chart's task bars
 * and tree rows through the shared chart viewer, drives widgets by sending SWT events or running
 * commands, and then waits with GanttCharts.settle before checking figures, preferences or the
 * model. Tests that change a shared setting, such as the viewer mode, zoom or an opened part, put
 * it back in a finally block so later tests start from the default state.
 */
package org.fenbevo.tests.gantt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.gantt.GanttDialogPart;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.gantt2.viewer.TaskBarPart;
import org.fenbevo.ui.gantt2.viewer.TaskTreeItemPart;
import org.fenbevo.ui.gantt2.viewer.TimelineModel;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskInfoViewer;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class GanttViewTest {

    /**
     * Created fresh in openChart and closed in closeChart, so each test gets its own map and view.
     */
    private GanttCharts chart;

    @BeforeEach
    public void openChart() throws Exception {
        chart = new GanttCharts();
        chart.showView();
    }

    @AfterEach
    public void closeChart() {
        chart.close();
    }

    private TaskBarPart bar(ITopic task) {
        // Looks up the bar by the task topic in the task bar viewer. The cast assumes every task
        // in the chart is drawn by a TaskBarPart.
        return (TaskBarPart) chart.viewer.getTaskBarViewer().findPart(task);
    }

    private boolean rowShows(ITopic task) {
        // Tells whether the task's tree row is actually on screen. isShowing is false when the row
        // or any ancestor is hidden, so it covers both filtered and folded rows.
        return ((IGraphicalPart) chart.viewer.getTaskTreeViewer().findPart(task)).getFigure()
                .isShowing();
    }

    @Test
    public void viewAndDialogPartShowTheUnlicensedStateWithTheMapsTasksBehind() throws Exception {
        Control viewControl = (Control) E4Utils.findPart(Workbench.window(),
                "org.fenbevo.ui.GanttView").getWidget();
        assertTrue(GanttCharts.showsUnlicensedState(viewControl));
        assertTrue(chart.viewer.getTaskTreeViewer().findPart(chart.notes) instanceof TaskTreeItemPart);
        Rectangle design = bar(chart.design).getBarFigure().getBounds();
        Rectangle build = bar(chart.build).getBarFigure().getBounds();
        // Days view: 3456 seconds a pixel, 25 pixels a day; Build starts 7 days after Design.
        assertEquals(75, design.width);
        assertEquals(175, build.x - design.x);
        // Notes has no dates, so its bar exists but is hidden.
        assertFalse(bar(chart.notes).getBarFigure().isVisible());

        // The task info's link shows the dialog part.
        Shell shell = new Shell(Workbench.window().getShell());
        try {
            TaskInfoViewer taskInfo = new TaskInfoViewer();
            taskInfo.createControl(shell);
            Hyperlink link = Workbench.find(shell, Hyperlink.class).stream()
                    .filter(h -> TaskMessages.GanttLink_text.equals(h.getText())).findFirst()
                    .get();
            Event press = new Event();
            press.button = 1;
            // The hyperlink is sent both a press and a release with the first button, as a real
            // click would send them.
            link.notifyListeners(SWT.MouseDown, press);
            link.notifyListeners(SWT.MouseUp, press);
        } finally {
            shell.dispose();
        }
        // Waits for the part that the link opens to be created before looking it up.
        GanttCharts.settle();
        MPart part = E4Utils.findPart(Workbench.window(), GanttDialogPart.PART_ID);
        try {
            assertTrue(GanttCharts.showsUnlicensedState((Control) part.getWidget()));
            // Selecting Build in the editor should reach the dialog part through its selection
            // relay. The second argument is false.
            chart.editor.getActivePageInstance().getViewer()
                    .setSelection(new StructuredSelection(chart.build), false);
            GanttCharts.settle();
            ISelectionProvider relay = ((GanttDialogPart) part.getObject())
                    .getAdapter(ISelectionProvider.class);
            assertEquals(List.of(chart.build), ((IStructuredSelection) relay.getSelection()).toList());
        } finally {
            // The dialog part is hidden and removed so it does not stay open for later tests.
            Workbench.window().getService(EPartService.class).hidePart(part, true);
        }
    }

    @Test
    public void viewerModeColumnWidthsZoomAndFolding() throws Exception {
        ToolBar toolbar = Workbench.find(chart.viewer.getControl(), ToolBar.class).get(0);
        // The first toolbar item holds the mode action, whose drop-down menu lists the viewer
        // modes.
        IAction modes = ((ActionContributionItem) toolbar.getItem(0).getData()).getAction();
        Menu menu = modes.getMenuCreator().getMenu(toolbar);
        try {
            select(menu, GanttMessages.GanttView_TasksOnly_text);
            // Choosing Tasks Only is stored as "hierarchical" under the viewer-mode preference
            // key.
            assertEquals("hierarchical", GanttPlugin.getDefault().getPreferenceStore()
                    .getString("org.fenbevo.ui.gantt.radioState.viewerMode"));
            assertFalse(rowShows(chart.notes));
            assertTrue(rowShows(chart.design));
        } finally {
            // All Topics is restored even if an assertion fails, so Notes shows again for the rest
            // of the test and for later tests.
            select(menu, GanttMessages.GanttView_AllTopics_text);
        }
        assertTrue(rowShows(chart.notes));

        // Column 1 is the Start column, and its new width is saved in the widths preference as
        // "Start,120".
        chart.viewer.getWidthsSupport().setWidth(1, 120);
        assertTrue(GanttPlugin.getDefault().getPreferenceStore()
                .getString("org.fenbevo.ui.gantt.taskTree.widths").contains("Start,120"));

        TimelineModel timeline = chart.viewer.getEditDomain().getTimelineModel();
        timeline.setPrecision(TimelineModel.WEEKS_VIEW);
        GanttCharts.settle();
        try {
            // 15120 seconds a pixel: 3 days are 17 pixels.
            assertEquals(17, bar(chart.design).getBarFigure().getBounds().width);
        } finally {
            // Days view is restored so that later tests see the same scale as in the first test.
            timeline.setPrecision(TimelineModel.DAYS_VIEW);
        }

        TaskTreeItemPart centralRow = (TaskTreeItemPart) chart.viewer.getTaskTreeViewer()
                .findPart(chart.central);
        // Clicking the chevron's centre folds Central, which hides both the child's tree row and
        // its bar.
        GanttCharts.click(chart.viewer.getTaskTreeViewer(), centralRow,
                centralRow.getChevron().getBounds().getCenter());
        assertTrue(chart.viewer.getEditDomain().getConfigurations().isFolded(chart.central));
        assertFalse(rowShows(chart.design));
        assertFalse(bar(chart.design).getBarFigure().isShowing());
    }

    private static void select(Menu menu, String text) throws Exception {
        // Show is sent first so that the menu fills its items before they are searched.
        menu.notifyListeners(SWT.Show, null);
        for (MenuItem item : menu.getItems()) {
            if (item.getText().equals(text)) {
                // The item's selection is set before Selection is fired, because a radio item
                // reports its state through getSelection.
                item.setSelection(true);
                item.notifyListeners(SWT.Selection, null);
            }
        }
        GanttCharts.settle();
    }

    @Test
    public void clearTaskInfoCommandClearsTheSelectedTasks() throws Exception {
        chart.editor.getActivePageInstance().getViewer()
                .setSelection(new StructuredSelection(chart.design), false);
        // The editor is activated so that the command's handler runs against the editor's
        // selection.
        Workbench.page().activate(chart.editor);
        Workbench.window().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.gantt.command.clearTaskInfo", null);
        assertNull(TaskInfoUtils.getStartDateInfo(chart.design));
        // With no start date left, Design's bar is hidden.
        assertFalse(bar(chart.design).getBarFigure().isVisible());
        // The clear goes on the editor's command stack as one command, so a single undo brings the
        // start date back.
        chart.editor.getCommandStack().undo();
        assertTrue(TaskInfoUtils.getStartDateInfo(chart.design) != null);
    }

}
