/*
 * Wraps a drop-down DatePicker2 in a margin-less white composite and exposes the chosen day as a
 * JFace Viewer whose selection is a single DateInfo. A pick in the picker goes through changeDate
 * and changeSelection, which store the DateInfo, push it back into the picker via refresh and fire
 * a selection event. An outside setSelection call follows the same path. The refreshingDate flag
 * keeps the picker's own listener from reacting to that push-back, and firingSelectionChange keeps
 * a listener that calls setSelection from firing a nested event. Input is ignored, and min/max
 * bounds pass straight to the picker.
 */
package org.fenbevo.ui.gantt.export;

import java.util.Calendar;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.ui.datepicker.DatePicker2;
import org.fenbevo.ui.datepicker.DateSelection;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

public class DateInfoPickerViewer2 extends Viewer {

    /**
     * Shows a Calendar element as a formatted date, and shows the prompt text for any other
     * element.
     */
    private static class DateLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            // A null element or a non-Calendar element falls through to the prompt text.
            if (element != null && element instanceof Calendar) {
                return TaskInfoUtils.formatDate((Calendar) element);
            }
            return TaskMessages.SelectTime_text;
        }

    }

    private Composite composite;

    private DatePicker2 datePicker;

    /**
     * Current date as a DateInfo, or null when no date is chosen. getSelection, getSelectedDate
     * and refresh all read it.
     */
    private DateInfo selection;

    /**
     * True only while changeSelection is firing its event, so a listener that calls setSelection
     * back updates state and the picker without triggering a second, nested event.
     */
    private boolean firingSelectionChange = false;

    /**
     * True only while refreshDatePicker pushes the stored date into the picker, so the picker's
     * listener ignores the event that push produces.
     */
    private boolean refreshingDate = false;

    /**
     * createContents must run before refresh, because refresh reads datePicker. The first refresh
     * pushes an empty date, since selection starts as null.
     */
    public DateInfoPickerViewer2(Composite parent) {
        this.composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);
        composite.setBackground(parent.getDisplay()
                .getSystemColor(SWT.COLOR_WHITE));

        createContents(composite);

        refresh();
    }

    private void createContents(Composite parent) {
        createDatePicker(parent);
    }

    private void createDatePicker(Composite parent) {
        datePicker = new DatePicker2(parent, SWT.DROP_DOWN);
        datePicker.getControl()
                .setLayoutData(new GridData(GridData.FILL_BOTH));
        datePicker.setBackground(parent.getBackground());
        datePicker.setLabelProvider(new DateLabelProvider());

        datePicker.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Skipping here stops a refresh from looping back into changeDate, which would
                // replace the stored DateInfo and fire again.
                if (refreshingDate)
                    return;

                changeDate(((DateSelection) event.getSelection()).getDate());
            }
        });
    }

    public Control getControl() {
        return composite;
    }

    public Object getInput() {
        return null;
    }

    /**
     * Either an empty selection or a one-element selection holding the stored DateInfo.
     */
    public ISelection getSelection() {
        return selection == null ? StructuredSelection.EMPTY
                : new StructuredSelection(selection);
    }

    /**
     * Builds a new Calendar that takes only the stored instant, so callers can change it without
     * touching the stored DateInfo. The zone and locale are the defaults from getInstance.
     */
    public Calendar getSelectedDate() {
        if (selection != null) {
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(selection.date.getTimeInMillis());
            return selectedDate;
        }
        return null;
    }

    public DatePicker2 getDatePicker() {
        return datePicker;
    }

    /**
     * Redraw is turned off around the picker update and layout, so the composite repaints once.
     */
    public void refresh() {
        boolean hasDate = selection != null;
        composite.setRedraw(false);
        refreshDatePicker(hasDate);
        composite.layout();
        composite.setRedraw(true);
    }

    private void refreshDatePicker(boolean hasDate) {
        // The flag is set before setSelection and cleared after it, so any selection event raised
        // inside that call is ignored.
        refreshingDate = true;
        datePicker.setSelection(new DateSelection(
                hasDate ? selection.date : null));
        refreshingDate = false;
    }

    public void setInput(Object input) {
        //to do nothing
    }

    /**
     * A null or empty selection clears the date. For a structured selection, only the first
     * element is used, cast to DateInfo. Any other non-empty selection type is ignored, and so is
     * reveal.
     */
    public void setSelection(ISelection selection, boolean reveal) {
        if (selection == null || selection.isEmpty()) {
            changeSelection(null);
        } else if (selection instanceof IStructuredSelection) {
            changeSelection((DateInfo) ((IStructuredSelection) selection)
                    .getFirstElement());
        }
    }

    /**
     * The new value is stored and shown even while an event is already being fired; only the event
     * itself is suppressed.
     */
    private void changeSelection(DateInfo selection) {
        this.selection = selection;
        refresh();

        if (firingSelectionChange)
            return;

        firingSelectionChange = true;
        fireSelectionChanged(
                new SelectionChangedEvent(this, getSelection()));
        firingSelectionChange = false;
    }

    /**
     * A null date clears the selection. Otherwise the Calendar is wrapped with false as DateInfo's
     * second argument.
     */
    private void changeDate(Calendar date) {
        final DateInfo dateInfo = date == null ? null : new DateInfo(date,
                false);
        changeSelection(dateInfo);
    }

    public void setEnabled(boolean enabled) {
        datePicker.setEnabled(enabled);
    }

    public void openDatePicker() {
        datePicker.open();
    }

    /**
     * Does nothing if datePicker is null; the getters below return null in that case.
     */
    public void setMinTime(Calendar minTime) {
        if (datePicker != null) {
            datePicker.setMinTime(minTime);
        }
    }

    public void setMaxTime(Calendar maxTime) {
        if (datePicker != null) {
            datePicker.setMaxTime(maxTime);
        }
    }

    public Calendar getMinTime() {
        return datePicker == null ? null : datePicker.getMinTime();
    }

    public Calendar getMaxTime() {
        return datePicker == null ? null : datePicker.getMaxTime();
    }
}
