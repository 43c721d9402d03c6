/*
 * Edits a task's end date in place. On mouse down, a date picker viewer is laid over the task-tree
 * cell and its popup is focused and opened; choosing a date records it through the command stack.
 * Losing focus closes the popup. Disposing the picker widget returns the Gantt view to the select
 * tool and then disposes the editor control.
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

public class TaskTreeEndDateEditableTracker extends TaskTreeEditableTracker {

    public TaskTreeEndDateEditableTracker(IFigure target,
            FigureCanvas canvas, TaskTreeItemPart host) {
        super(target, canvas, host);
    }

    @Override
    protected void edit() {
        editEndDate();
    }


    private void editEndDate() {
        final DateInfoPickerViewer endDatePicker = createEndDatePicker(canvas);

        final Control control = endDatePicker.getControl();
        locateEditor(control, target, canvas.getViewport());
        setActiveEditor(control);
        final DatePicker datePicker = endDatePicker.getDatePicker();
        Control datePickerControl = datePicker.getControl();
        // Focus goes to the picker before its popup opens, and the focus-lost listener below then
        // closes the popup once focus leaves.
        datePickerControl.forceFocus();
        datePicker.open();
        endDatePicker.refresh();

        datePicker.getControl().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The control may already be disposed by the time focus is lost.
                if (!datePicker.getControl().isDisposed()) {
                    datePicker.close();
                }
            }
        });

        datePicker.getDatePicker().addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                preCancelEditing();
                // The editor control is disposed 200 ms later rather than at once, and only if
                // nothing else has disposed it in the meantime.
                e.display.timerExec(200, new Runnable() {
                    public void run() {
                        if (control == null || control.isDisposed())
                            return;
                        control.dispose();
                    }
                });
            }
        });
    }


    private DateInfoPickerViewer createEndDatePicker(Composite parent) {
        final DateInfoPickerViewer endDatePicker = new DateInfoPickerViewer(
                parent);
        endDatePicker.setInvalidColor(invalidColor);
        endDatePicker.setValidColor(validColor);
        // Starts from the task's computed end date. With no topic, the picker is shown but
        // disabled.
        DateInfo endDate = TaskInfoUtils.calculateEndDateInfo(topic);
        endDatePicker.setDate(endDate);
        endDatePicker.setEnabled(topic != null);

        endDatePicker
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    // Records the chosen date, switches back to the select tool and refreshes. It
                    // then closes the picker on a later event-loop turn, so the close happens
                    // after this listener returns.
                    public void selectionChanged(SelectionChangedEvent event) {
                        DateInfo d = (DateInfo) ((IStructuredSelection) event
                                .getSelection()).getFirstElement();
                        changeEndDate(d);
                        preCancelEditing();
                        endDatePicker.refresh();
                        Display.getCurrent().asyncExec(new Runnable() {
                            public void run() {
                                endDatePicker.close();
                            }
                        });
                    }

                });
        return endDatePicker;
    }

    private void changeEndDate(DateInfo date) {
        // A null date clears the start date first, then the end date.
        if (date == null) {
            TaskInfoUtils.changeStartDate(topic, getCommandStack(), date);
        }
        TaskInfoUtils.changeEndDate(topic, getCommandStack(), date);
    }
}
