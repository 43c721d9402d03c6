package org.fenbevo.tests.taskinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.DurationInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskInfoViewer;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TaskInfoTest {

    private MindMapEditor editor;

    private ICommandStack stack;

    private ITopic task;

    private ITopic other;

    @BeforeEach
    public void openEditor() {
        editor = Workbench.openNewEditor();
        stack = editor.getCommandStack();
        ITopic central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        task = Workbench.addChild(central, "Task");
        other = Workbench.addChild(central, "Other");
    }

    @AfterEach
    public void closeEditors() {
        Workbench.closeOpenedEditors();
        Workbench.page().hideView(Workbench.page().findView("org.fenbevo.ui.TaskInfoView"));
    }

    private static DateInfo day(int year, int month, int date) {
        return TaskInfoUtils.toDateInfo(String.format("%d-%d-%d", year, month, date));
    }

    @Test
    public void taskEditsAreUndoableCommandsThatFireTaskInfoChange() {
        final List<Object> changes = new ArrayList<Object>();
        new CoreEventRegister(task, event -> changes.add(event.getTarget()))
                .register("taskInfoChange");

        TaskInfoUtils.changeStartDate(task, stack, day(2026, 3, 2));
        TaskInfoUtils.changeDuration(task, stack, new DurationInfo(3, 0));
        TaskInfoUtils.changeProgress(task, stack, 50, TaskInfoUtils.findPercentageMarker(50, true));
        TaskInfoUtils.changeAssigned(task, stack, "Ann");
        TaskInfoUtils.changePriorityMarker(task, stack,
                MindMapUI.getResourceManager().getSystemMarkerSheet().findMarker("priority-2"));
        TaskInfoUtils.changeCheckPoint(task, stack, true);

        assertEquals(day(2026, 3, 2).date, TaskInfoUtils.calculateStartDateInfo(task).date);
        assertEquals(3, TaskInfoUtils.getDurationInfo(task).getDays());
        assertEquals(50, TaskInfoUtils.calculateProgress(task));
        assertEquals("Ann", TaskInfoUtils.getContent(task, "assigned-to"));
        assertTrue(task.hasMarker("priority-2"));
        assertTrue(TaskInfoUtils.getCheckPoint(task));
        assertTrue(changes.containsAll(List.of("start-date", "progress", "assigned-to")));

        while (stack.canUndo())
            stack.undo();
        assertTrue(TaskInfoUtils.isAllTaskInfosClean(task));
        assertFalse(task.hasMarker("priority-2"));
        stack.redo();
        assertEquals(day(2026, 3, 2).date, TaskInfoUtils.getStartDateInfo(task).date);
    }

    @Test
    public void dependenciesMoveTheSuccessorAndRefuseCycles() {
        TaskInfoUtils.changeStartDate(other, stack, day(2026, 3, 2));
        TaskInfoUtils.changeDuration(other, stack, new DurationInfo(2, 0));
        TaskInfoUtils.changeStartDate(task, stack, day(2026, 3, 1));

        TaskInfoUtils.addDependency(task, other, "FS", stack);
        assertEquals(day(2026, 3, 4).date, TaskInfoUtils.calculateStartDateInfo(task).date);
        Dependency dependency = TaskInfoUtils.getDependencies(task).get(0);
        assertEquals(other, dependency.getPredecessor());
        assertTrue(TaskInfoUtils.isCircularDependencies(other, task));
        assertFalse(TaskInfoUtils.isCircularDependencies(task, other));

        TaskInfoUtils.changeDependency(dependency, other, "SS", stack);
        assertEquals(day(2026, 3, 2).date, TaskInfoUtils.calculateStartDateInfo(task).date);

        TaskInfoUtils.clearTaskInfo(task, stack);
        assertTrue(TaskInfoUtils.getDependencies(task).isEmpty());
        stack.undo();
        assertEquals(1, TaskInfoUtils.getDependencies(task).size());
    }

    @Test
    public void datesFormatAndParseBack() {
        Calendar date = day(2026, 3, 2).date;
        assertEquals(TaskInfoUtils.formatDate(date), TaskInfoUtils.formatAll(date, true));
        assertTrue(TaskInfoUtils.formatAll(date, false).endsWith("00:00:00"));
        DateInfo timed = TaskInfoUtils.toDateInfo("2026-3-2 10:20:30");
        assertFalse(timed.allDay);
        assertEquals("2026-03-02 10:20:30", TaskInfoUtils.format(timed));
        assertEquals(0, timed.date.get(Calendar.MILLISECOND));
        assertEquals(day(2026, 3, 2).date, day(2026, 3, 2).date);
        assertNull(TaskInfoUtils.toDateInfo("no date"));
    }

    private static boolean showsUnlicensedState(Control control) {
        Workbench.processEvents();
        return Workbench.find(control, org.eclipse.swt.widgets.Label.class).stream().anyMatch(
                label -> label.isVisible() && label.getText().contains("No valid licence"));
    }

    @Test
    public void viewAndPartShowTheUnlicensedStateAndHandTheSelectedTaskAndStackToTheirViewers()
            throws Exception {
        Workbench.page().showView("org.fenbevo.ui.TaskInfoView");
        Control view = (Control) E4Utils.findPart(Workbench.window(),
                "org.fenbevo.ui.TaskInfoView").getWidget();
        assertTrue(showsUnlicensedState(view));

        E4Utils.showPart("org.fenbevo.ui.command.showModelPart", Workbench.window(),
                "org.fenbevo.ui.modelPart.taskinfo", null, "org.fenbevo.ui.stack.right");
        MPart part = E4Utils.findPart(Workbench.window(), "org.fenbevo.ui.modelPart.taskinfo");
        assertEquals("org.fenbevo.ui.stack.right", part.getParent().getElementId());
        assertTrue(showsUnlicensedState((Control) part.getWidget()));

        // Behind the licence pages, the contents follow the topic selected in the editor.
        editor.commandStackChanged(stack);
        editor.getSite().getSelectionProvider().setSelection(new StructuredSelection(task));
        Workbench.processEvents();
        setDays(view, 4);
        assertEquals(4, TaskInfoUtils.getDurationInfo(task).getDays());
        setDays((Control) part.getWidget(), 5);
        assertEquals(5, TaskInfoUtils.getDurationInfo(task).getDays());
        stack.undo();
        stack.undo();
        assertNull(TaskInfoUtils.getDurationInfo(task));
        Workbench.window().getService(EPartService.class).hidePart(part);
    }

    private static void setDays(Control control, int days) {
        Spinner spinner = Workbench.find(control, Spinner.class).get(0);
        spinner.setSelection(days);
        spinner.notifyListeners(SWT.Selection, null);
    }

    @Test
    public void viewerEditsTheTaskOnTheCommandStack() {
        Shell shell = new Shell(Workbench.window().getShell(), SWT.SHELL_TRIM);
        try {
            TaskInfoViewer viewer = new TaskInfoViewer();
            viewer.createControl(shell);
            viewer.setCommandStack(stack);
            viewer.setTask(task);
            shell.open();
            Workbench.processEvents();

            setDays(shell, 4);
            assertEquals(4, TaskInfoUtils.getDurationInfo(task).getDays());
            stack.undo();
            assertNull(TaskInfoUtils.getDurationInfo(task));
        } finally {
            shell.dispose();
        }
    }

    @Test
    public void topicBoxShowsTheTaskInfoItemWithoutItsActionUnlicensed() {
        TaskInfoUtils.changeAssigned(task, stack, "Ann");
        TaskInfoUtils.changeEndDate(task, stack, day(2026, 3, 5));
        TaskInfoUtils.changeStartDate(task, stack, day(2026, 3, 2));

        IFigure box = ((IGraphicalPart) editor.getActivePageInstance().getViewer().findPart(task))
                .getFigure();
        List<String> lines = new ArrayList<String>();
        for (Object child : box.getChildren()) {
            assertTrue(child instanceof Label, "an info line without its action");
            lines.add(((Label) child).getText());
        }
        assertEquals(List.of("Task", "Ann March 2 ~ March 5"), lines);
    }

}
