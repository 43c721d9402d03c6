/*
 * Inline start-date editor for a task tree item. A date picker viewer, seeded with the topic's
 * computed start date and disabled when there is no topic, is placed over the target figure and
 * opened. Picking a date writes it through the command stack, ends editing, refreshes the viewer
 * and closes it asynchronously. Losing focus closes the picker, and disposing the picker ends
 * editing and disposes the editor control 200 milliseconds later.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.ui.datepicker.DatePicker;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

public class TaskTreeStartDateEditableTracker
        extends TaskTreeEditableTracker {

    public TaskTreeStartDateEditableTracker(IFigure target,
            FigureCanvas canvas, TaskTreeItemPart host) {
        super(target, canvas, host);
    }

    @Override
    protected void edit() {
        editStartDate();
    }

    private void editStartDate() {
        final DateInfoPickerViewer startDatePicker = createStartDatePicker(
                canvas);
        final Control control = startDatePicker.getControl();
        locateEditor(control, target, canvas.getViewport());
        setActiveEditor(control);

        final DatePicker datePicker = startDatePicker.getDatePicker();
        final Control datePickerControl = datePicker.getControl();
        datePickerControl.forceFocus();
        datePicker.open();

        startDatePicker.refresh();

        datePicker.getControl().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The dispose check keeps close from being called on a picker whose control is
                // already gone.
                if (!datePicker.getControl().isDisposed()) {
                    datePicker.close();
                }
            }
        });
        datePicker.getDatePicker().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                preCancelEditing();
                // Here the control is disposed by a 200 millisecond timer rather than queued with
                // asyncExec. The check skips a control that is already disposed.
                e.display.timerExec(200, new Runnable() {
                    public void run() {
                        if (control != null && !control.isDisposed()) {
                            control.dispose();
                        }
                    }
                });
            }
        });
    }

    private DateInfoPickerViewer createStartDatePicker(Composite parent) {
        final DateInfoPickerViewer startDatePicker = new DateInfoPickerViewer(
                parent);
        startDatePicker.setInvalidColor(invalidColor);
        startDatePicker.setValidColor(validColor);
        DateInfo startDate = TaskInfoUtils.calculateStartDateInfo(topic);
        startDatePicker.setDate(startDate);
        // The picker is disabled when there is no topic to edit.
        startDatePicker.setEnabled(topic != null);

        startDatePicker.addSelectionChangedListener(
                new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        // A null DateInfo from the selection is passed on unchanged, so
                        // changeStartDate then also sends null to changeEndDate.
                        changeStartDate((DateInfo) ((IStructuredSelection) event
                                .getSelection()).getFirstElement());
                        preCancelEditing();
                        startDatePicker.refresh();
                        // Closing is queued with asyncExec so that it runs after this selection
                        // event has been delivered.
                        Display.getCurrent().asyncExec(new Runnable() {
                            public void run() {
                                startDatePicker.close();
                            }
                        });
                    }
                });
        return startDatePicker;
    }

    private void changeStartDate(DateInfo date) {
        // A null date goes to changeEndDate before changeStartDate, so both the end and the start
        // receive null. A non-null date changes only the start.
        if (date == null) {
            TaskInfoUtils.changeEndDate(topic, getCommandStack(), date);
        }
        TaskInfoUtils.changeStartDate(topic, getCommandStack(), date);
    }

}
