/*
 * Wraps a DatePicker and a remove-button toolbar as a JFace Viewer whose selection is a single
 * DateInfo or nothing. User edits in the picker (choosing a date, or pressing Delete or Backspace)
 * go through changeDate and changeSelection. These store the selection, repaint the picker and
 * fire a selection event. Programmatic updates through refresh and setDate write back into the
 * picker. The refreshingDate flag keeps those writes from looping back as user edits, and
 * firingSelectionChange stops nested event firing.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.Calendar;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.ui.datepicker.DatePicker;
import org.fenbevo.ui.datepicker.DateSelection;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

public class DateInfoPickerViewer extends Viewer {

    /**
     * Shows a Calendar element as a formatted date, and any other element, including null, as the
     * "select time" prompt text.
     */
    private static class DateLabelProvider extends LabelProvider {

        public String getText(Object element) {
            if (element != null && element instanceof Calendar)
                return TaskInfoUtils.formatDate((Calendar) element);
            return TaskMessages.SelectTime_text;
        }

    }

    private class RemoveAction extends Action {
        public RemoveAction() {
            super(TaskMessages.RemoveDateInfoAction_text, TaskInfo
                    .imageDescriptorFromPlugin("org.fenbevo.ui.taskinfo", //$NON-NLS-1$
                            "icons/remove.png")); //$NON-NLS-1$
            setToolTipText(TaskMessages.RemoveDateInfoAction_toolTip);
        }

        /**
         * Clears the selection the same way Delete does, so listeners are notified.
         */
        public void run() {
            changeSelection(null);
        }
    }


    private Composite composite;

    private DatePicker datePicker;

    private DateInfo selection;

    private IAction removeAction;

    private Color validColor;

    private Color invalidColor;




    /**
     * Set while fireSelectionChanged runs; a changeSelection call from inside a listener still
     * updates and refreshes, but fires no second event.
     */
    private boolean firingSelectionChange = false;

    /**
     * Set while the picker's selection is written by code, so the picker's own change listener
     * ignores that write.
     */
    private boolean refreshingDate = false;

    /**
     * The three-column grid has no margins or spacing, and the background is taken from the
     * parent. The first refresh shows an empty selection.
     */
    public DateInfoPickerViewer(Composite parent) {
        composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);
        composite.setBackground(parent.getBackground());
        createContents(composite);
        refresh();
    }

    private void createContents(Composite parent) {
        createDatePicker(parent);
        createToolBar(parent);
    }

    private void createDatePicker(Composite parent) {
        datePicker = new DatePicker(parent, 12);
        datePicker.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true));
        datePicker.setBackground(parent.getBackground());
        datePicker.setLabelProvider(new DateLabelProvider());
        datePicker.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Skips changes caused by refreshDatePicker; without this, every refresh would run
                // changeDate again.
                if (refreshingDate)
                    return;
                Calendar date = ((DateSelection) event.getSelection())
                        .getDate();
                changeDate(date);
            }
        });
        datePicker.getControl().addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event event) {
                // Delete and Backspace clear the date.
                if (event.keyCode == SWT.DEL || event.keyCode == SWT.BS)
                    changeDate(null);
            }
        });
    }


    private void createToolBar(Composite parent) {
        createToolBar(parent, removeAction = new RemoveAction());
    }

    /**
     * Adds the given actions to a flat toolbar placed at the end of the grid row, and returns its
     * manager.
     */
    private ToolBarManager createToolBar(Composite parent, IAction... actions) {
        ToolBarManager manager = new ToolBarManager(SWT.FLAT);
        for (IAction action : actions) {
            manager.add(action);
        }
        manager.createControl(parent);
        manager.getControl().setLayoutData(
                new GridData(SWT.END, SWT.CENTER, false, false));
        manager.getControl().setBackground(parent.getBackground());
        return manager;
    }

    public Control getControl() {
        return composite;
    }

    public Object getInput() {
        return null;
    }

    /**
     * Builds a new StructuredSelection on each call; with no date it returns the shared empty
     * selection.
     */
    public ISelection getSelection() {
        return selection == null ? StructuredSelection.EMPTY
                : new StructuredSelection(selection);
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }
   
    public void refresh() {
        // Redraw is turned off around the picker update and the layout pass so the composite
        // repaints once.
        boolean hasDate =  selection != null;
        composite.setRedraw(false);
        refreshDatePicker(hasDate);
        composite.layout();
        composite.setRedraw(true);
    }

    private void refreshDatePicker(boolean hasDate) {
        // The flag is reset right after the write; if setSelection or setTextForeground threw, it
        // would stay true and later picker changes would be ignored.
        refreshingDate = true;
        datePicker
                .setSelection(new DateSelection(hasDate ? selection.date : null));
        // The placeholder text uses validColor when a date is set and invalidColor when it is not;
        // both are whatever the setters last supplied.
        datePicker.getPlaceholder().setTextForeground(
                hasDate ? validColor : invalidColor);
        refreshingDate = false;
    }

    public void setInput(Object input) {
    }

    /**
     * Stores the date and then goes through setSelection, which calls changeSelection with the
     * same value, refreshes and fires a selection event. The picker is then written once more.
     */
    public void setDate(DateInfo date) {
        this.selection = date;
        setSelection(selection == null ? StructuredSelection.EMPTY
                : new StructuredSelection(selection));
        refreshDatePicker(selection != null);
    }

    public void setSelection(ISelection selection, boolean reveal) {
        // A null or empty selection clears the date and notifies listeners.
        if (selection == null || selection.isEmpty()) {
            changeSelection(null);
        } else {
            if (selection instanceof IStructuredSelection) {
                // Only the first element is used, and it must be a DateInfo; a selection that is
                // not structured is ignored.
                changeSelection((DateInfo) ((IStructuredSelection) selection)
                        .getFirstElement());
            }
        }
    }

    private void changeSelection(DateInfo selection) {
        this.selection = selection;
        refresh();
        if (firingSelectionChange)
            return;
        firingSelectionChange = true;
        fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
        firingSelectionChange = false;
    }

    private void changeDate(Calendar date) {
        // A null date clears the current selection and notifies listeners.
        if (date == null) {
            changeSelection(null);
            return;
        }
        // A date whose time is exactly midnight counts as all-day: 00:00 gives true, and 00:15
        // gives false.
        boolean allDay = date.get(Calendar.HOUR_OF_DAY) == 0
                && date.get(Calendar.MINUTE) == 0;
        DateInfo dateInfo = date == null ? null : new DateInfo(date, allDay);
        // When a date was already selected, the previous selection's date is passed to setTime on
        // the new DateInfo.
        if (dateInfo != null && selection != null) {
            dateInfo.setTime(selection.date);
        }
        changeSelection(dateInfo);
    }

    public void setValidColor(Color color) {
        this.validColor = color;
    }

    public void setInvalidColor(Color color) {
        this.invalidColor = color;
    }

    /**
     * Enables or disables both the picker placeholder and the remove action together.
     */
    public void setEnabled(boolean enabled) {
        datePicker.getPlaceholder().setEnabled(enabled);
        removeAction.setEnabled(enabled);
    }


    public void openDatePicker() {
        datePicker.open();
    }

    /**
     * Closes the picker popup, then disposes the whole composite together with its child controls.
     */
    public void close() {
        if (datePicker != null)
            datePicker.close();
        if (getControl() != null)
            getControl().dispose();
    }

}
