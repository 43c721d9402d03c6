package org.fenbevo.tests.gantt;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.gantt.GanttView;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.DurationInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

/**
 * The map that the Gantt tests chart: under the central topic, "Design" from 2026-03-02 for 3 days,
 * "Build" from 2026-03-09 for 2 days, and "Notes" without dates; opened in a new editor and shown
 * by the Gantt view, whose chart is built behind its unlicensed page.
 */
class GanttCharts {

    final MindMapEditor editor = Workbench.openNewEditor();

    final ITopic central = editor.getWorkbook().getSheets().get(0).getRootTopic();

    final ITopic design = addTask("Design", "2026-3-2", 3);

    final ITopic build = addTask("Build", "2026-3-9", 2);

    final ITopic notes = addTask("Notes", null, 0);

    GanttView view;

    GanttViewer viewer;

    private ITopic addTask(String title, String start, int days) {
        ITopic topic = Workbench.addChild(central, title);
        if (start != null) {
            TaskInfoUtils.changeStartDate(topic, editor.getCommandStack(), day(start));
            TaskInfoUtils.changeDuration(topic, editor.getCommandStack(), new DurationInfo(days, 0));
        }
        return topic;
    }

    static DateInfo day(String date) {
        return TaskInfoUtils.toDateInfo(date);
    }

    GanttViewer showView() throws Exception {
        view = (GanttView) Workbench.page().showView("org.fenbevo.ui.GanttView");
        for (int i = 0; i < 50 && view.getCurrentViewer() == null; i++)
            settle();
        viewer = view.getCurrentViewer();
        settle();
        return viewer;
    }

    void close() {
        if (view != null)
            Workbench.page().hideView(view);
        Workbench.closeOpenedEditors();
    }

    /** Runs the events waiting in the display's queue, twice, with a pause for timers between. */
    static void settle() throws InterruptedException {
        Workbench.processEvents();
        Thread.sleep(20);
        Workbench.processEvents();
    }

    /**
     * Presses the left button at a point of the part in the viewer, drags to a point of the other
     * part, and lets go there.
     */
    static void drag(IViewer viewer, IPart part, Point from, IPart toPart, Point to)
            throws Exception {
        viewer.getEditDomain().handleMouseDown(new MouseEvent(part, from, true), viewer);
        viewer.getEditDomain().handleMouseMove(new MouseEvent(toPart, to, true), viewer);
        viewer.getEditDomain().handleMouseUp(new MouseEvent(toPart, to, true), viewer);
        settle();
    }

    /** Presses and lets go the left button at the point of the part in the viewer. */
    static void click(IViewer viewer, IPart part, Point at) throws Exception {
        viewer.getEditDomain().handleMouseDown(new MouseEvent(part, at, true), viewer);
        viewer.getEditDomain().handleMouseUp(new MouseEvent(part, at, true), viewer);
        settle();
    }

    /** Whether a visible label under the control tells that no valid licence is held. */
    static boolean showsUnlicensedState(Control control) {
        return Workbench.find(control, Label.class).stream().anyMatch(
                label -> label.isVisible() && label.getText().contains("No valid licence"));
    }

    /** Presses the button of the id in the shell, or closes the shell when it has none. */
    static void press(Shell shell, int buttonId) {
        for (Button button : Workbench.find(shell, Button.class)) {
            if (Integer.valueOf(buttonId).equals(button.getData())) {
                button.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        shell.close();
    }

}
