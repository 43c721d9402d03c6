/*
 * Builds a column of task info sections and keeps them in step with one topic and one command
 * stack. createControl makes every TaskInfoViewerPart in a fixed order, hands each the viewer as
 * its input provider, and then refreshes them all; each part reads the task, the command stack,
 * the colours and isEditable back from this viewer. changeTask is the single path by which the
 * task changes: it moves the core event registration to the new topic, refreshes every part and
 * then notifies the task changed listeners. Core events are coalesced into one asynchronous
 * refresh. The go back history is pushed by showPredecessor, popped by goBack and cleared by
 * setTask.
 */
package org.fenbevo.ui.internal.taskinfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.forms.WidgetFactory;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Shows and edits the task info of one topic in a scrolled form: name, start and end date,
 * duration, progress, priority, check point, assignee and dependencies, and a link that clears
 * it all. Each section is a TaskInfoViewerPart; every edit goes through TaskInfoUtils on the
 * viewer's command stack, so it can be undone. The viewer refreshes when its topic fires a task
 * info, marker or title event. Showing a predecessor makes it the viewer's task; the go back link
 * returns to the task shown before. Task changed listeners hear every change of the task.
 */
public class TaskInfoViewer implements ITaskInfoViewer, ICoreEventListener {

    /**
     * Width of the label column of every section, so the values line up.
     */
    private static final int LABEL_WIDTH = 90;

    /**
     * The percentages of the progress markers, offered in the progress combo.
     */
    private static final int[] PROGRESS_STEPS = { 0, 13, 25, 38, 50, 63, 75,
            88, 100 };

    /**
     * Null means no task; every part then shows its empty state, and isEditable is false.
     */
    private ITopic task = null;

    /**
     * While null, isEditable is false, so every part shows its values but disables its editing
     * controls.
     */
    private ICommandStack commandStack = null;

    /**
     * Kept free of duplicates by addTaskChangedListener, and run after each task change.
     */
    private final List<Runnable> taskChangedListeners = new ArrayList<Runnable>();

    /**
     * The order of this list is both the top-to-bottom order of the sections and the order in
     * which refresh updates them.
     */
    private final List<TaskInfoViewerPart> parts = new ArrayList<TaskInfoViewerPart>();

    /**
     * The tasks shown before the current one through "view predecessor", the last one on top.
     */
    private final LinkedList<ITopic> history = new LinkedList<ITopic>();

    /**
     * Created in createControl; disposed and set to null when the form is disposed.
     */
    private WidgetFactory factory;

    /**
     * Null until createControl runs; refresh and handleCoreEvent do nothing while it is null or
     * disposed.
     */
    private ScrolledForm form;

    /**
     * Non-null only while listeners are registered on a non-null task; unregisterEvents resets it.
     */
    private ICoreEventRegister eventRegister = null;

    /**
     * True from the moment an asynchronous refresh is queued until it starts, so that a burst of
     * events queues only one refresh.
     */
    private boolean refreshScheduled = false;

    public TaskInfoViewer() {
    }

    /**
     * The contains check, which uses equals, makes a second add of the same listener do nothing.
     */
    public void addTaskChangedListener(Runnable listener) {
        if (!taskChangedListeners.contains(listener))
            taskChangedListeners.add(listener);
    }

    /**
     * Must be called once before any part can show anything; a task or command stack set earlier
     * is shown by the refresh at the end of this method.
     */
    public void createControl(Composite parent) {
        factory = new WidgetFactory(parent.getDisplay());
        form = factory.createScrolledForm(parent);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite body = form.getBody();
        // One column, so each part's control becomes one full-width row below the previous one.
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 6;
        body.setLayout(layout);

        parts.add(new TaskNamePart());
        parts.add(new DatePart(true));
        parts.add(new DatePart(false));
        parts.add(new DurationPart());
        parts.add(new ProgressPart());
        parts.add(new PriorityPart());
        parts.add(new CheckPointPart());
        parts.add(new AssigneePart());
        parts.add(new DependenciesPart());
        parts.add(new ClearAllPart());
        // Each part gets the viewer as input provider before its controls are built, and its
        // layout data only after createControl has returned the control.
        for (TaskInfoViewerPart part : parts) {
            part.setInputProvider(this);
            part.createControl(body, factory);
            part.getControl().setLayoutData(
                    new GridData(SWT.FILL, SWT.TOP, true, false));
        }

        // Ties the removal of the core event listeners and the disposal of the widget factory to
        // the lifetime of the form.
        form.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                handleDispose();
            }
        });
        // Fills every part with the current task, which may have been set before the controls
        // existed.
        refresh();
    }

    /**
     * Unregisters before disposing the factory; nulling the factory makes a second call skip the
     * dispose.
     */
    private void handleDispose() {
        unregisterEvents();
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    /**
     * Does nothing before createControl or after the form is disposed.
     */
    public void setFocus() {
        if (form != null && !form.isDisposed()) {
            form.setFocus();
        }
    }

    public ITopic getTask() {
        return task;
    }

    /**
     * Shows the topic's task info. A new topic also forgets the go back history.
     */
    public void setTask(ITopic task) {
        // Identity check: asking again for the shown topic keeps the history, and setTask(null)
        // with no task shown does nothing.
        if (task == this.task)
            return;
        // A topic chosen from outside starts a new chain, so go back only walks through
        // predecessors reached from this topic.
        history.clear();
        changeTask(task);
    }

    /**
     * The old topic's listeners are removed before the field changes and the new ones added after,
     * so events of a topic no longer shown cannot schedule refreshes. Listeners run after the
     * parts show the new task, over a copy of the list, so a listener may add listeners while
     * being called without breaking the iteration.
     */
    private void changeTask(ITopic task) {
        unregisterEvents();
        this.task = task;
        registerEvents();
        refresh();
        for (Runnable listener : new ArrayList<Runnable>(taskChangedListeners)) {
            listener.run();
        }
    }

    /**
     * Shows the predecessor and keeps the current task for the go back link.
     */
    private void showPredecessor(ITopic predecessor) {
        // Ignoring null and the current task keeps the current task out of the history it would
        // return to.
        if (predecessor == null || predecessor == task)
            return;
        // Pushes the task being left. Example: with A shown, viewing predecessor B gives history
        // [A]; viewing C from B gives [A, B]; goBack then shows B and leaves [A].
        if (task != null)
            history.addLast(task);
        changeTask(predecessor);
    }

    /**
     * Pops the most recent entry; it calls changeTask rather than setTask so that the rest of the
     * history survives.
     */
    private void goBack() {
        if (history.isEmpty())
            return;
        // removeLast is only reached after the isEmpty check, so it cannot throw
        // NoSuchElementException here.
        changeTask(history.removeLast());
    }

    public ICommandStack getCommandStack() {
        return commandStack;
    }

    /**
     * Refreshes even when the stack is unchanged, so the enabled state of every editing control
     * follows the new stack.
     */
    public void setCommandStack(ICommandStack commandStack) {
        this.commandStack = commandStack;
        refresh();
    }

    /**
     * A system colour, owned by the display, so callers must not dispose it.
     */
    public Color getInvalidForeground() {
        return getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
    }

    public Color getValidForeground() {
        return getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    /**
     * Falls back to the default display before createControl and after disposal, so the colours
     * can be asked for at any time.
     */
    private Display getDisplay() {
        if (form != null && !form.isDisposed())
            return form.getDisplay();
        return Display.getDefault();
    }

    /**
     * The gate that every part checks before it runs an edit or enables an editing control.
     */
    private boolean isEditable() {
        return task != null && commandStack != null;
    }

    /**
     * With no task nothing is registered and eventRegister stays null, so unregisterEvents later
     * has nothing to do.
     */
    private void registerEvents() {
        if (task == null)
            return;
        eventRegister = new CoreEventRegister(task, this);
        // Four event types are watched: task info changes, marker references added or removed, and
        // title text changes.
        eventRegister.register("taskInfoChange"); //$NON-NLS-1$
        eventRegister.register("markerRefAdd"); //$NON-NLS-1$
        eventRegister.register("markerRefRemove"); //$NON-NLS-1$
        eventRegister.register("titleText"); //$NON-NLS-1$
    }

    private void unregisterEvents() {
        if (eventRegister != null) {
            eventRegister.unregisterAll();
            eventRegister = null;
        }
    }

    /**
     * A command may fire several events; they are answered by one refresh on the UI thread.
     */
    public void handleCoreEvent(CoreEvent event) {
        // Dropped while a refresh is already queued or while there is no live form. Example: a
        // command that fires taskInfoChange and then markerRefAdd queues one refresh on the first
        // event and returns here on the second.
        if (refreshScheduled || form == null || form.isDisposed())
            return;
        // Set before asyncExec so that events arriving before the queued runnable runs are dropped
        // by the check above.
        refreshScheduled = true;
        form.getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Cleared before refresh runs, so an event raised from this point on queues a new
                // refresh instead of being lost.
                refreshScheduled = false;
                refresh();
            }
        });
    }

    private void refresh() {
        if (form == null || form.isDisposed())
            return;
        // Redraw is off while every part updates, and the finally block turns it back on even when
        // a part throws.
        form.setRedraw(false);
        try {
            for (TaskInfoViewerPart part : parts) {
                part.refresh();
            }
            // Reflow recomputes the layout, since new texts and hidden links change the sizes of
            // the rows.
            form.reflow(true);
        } finally {
            form.setRedraw(true);
        }
    }

    /**
     * Adds one column for the label. Example: DatePart asks for 4 columns and gets 5: label, value
     * and three links.
     */
    private static Composite createRow(Composite parent,
            WidgetFactory factory, String label, int columns) {
        Composite row = createComposite(parent, factory, columns + 1);
        Label title = factory.createLabel(row, label);
        GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // The fixed width lines up the values of all rows created here, whatever the length of
        // each label.
        data.widthHint = LABEL_WIDTH;
        title.setLayoutData(data);
        return row;
    }

    /**
     * Zero margins let nested composites line up with the rows around them.
     */
    private static Composite createComposite(Composite parent,
            WidgetFactory factory, int columns) {
        Composite composite = factory.createComposite(parent);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        return composite;
    }

    /**
     * The link is right-aligned in its cell; activating it runs the given action.
     */
    private static Hyperlink createLink(Composite parent,
            WidgetFactory factory, String text, final Runnable action) {
        Hyperlink link = factory.createHyperlink(parent, text, SWT.NONE);
        link.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                action.run();
            }
        });
        return link;
    }

    /**
     * E.g. "2 days", "5 hours" or "2 days 5 hours".
     */
    private static String formatDuration(DurationInfo duration) {
        // Zero hours picks the days form even when days are zero too. Examples: 2 days 0 hours
        // uses the days pattern, 0 days 5 hours the hours pattern, 2 days 5 hours the full
        // pattern.
        if (duration.getHours() == 0)
            return NLS.bind(TaskMessages.DurationDaysFormat_pattern,
                    duration.getDays());
        if (duration.getDays() == 0)
            return NLS.bind(TaskMessages.DurationHoursFormat_pattern,
                    duration.getHours());
        return NLS.bind(TaskMessages.DurationFullFormat_pattern,
                duration.getDays(), duration.getHours());
    }

    /**
     * The task's title, and the link back to the task shown before a predecessor.
     */
    private class TaskNamePart extends TaskInfoViewerPart {

        private Label nameLabel;

        private Hyperlink goBackLink;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            // Two columns: the wrapping name fills the width and the go back link sits to its
            // right.
            Composite composite = createComposite(parent, factory, 2);
            nameLabel = factory.createLabel(composite, "", SWT.WRAP); //$NON-NLS-1$
            nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                    false));
            goBackLink = createLink(composite, factory,
                    TaskMessages.GoBack_text, new Runnable() {
                        public void run() {
                            goBack();
                        }
                    });
            return composite;
        }

        @Override
        public void refresh() {
            ITopic topic = getTask();
            nameLabel.setText(topic == null ? TaskMessages.TaskName_NoTask
                    : NLS.bind(TaskMessages.TaskName_pattern,
                            topic.getTitleText()));
            // exclude removes the hidden link from the layout as well, so the name can take its
            // space; setVisible alone would leave an empty cell.
            boolean canGoBack = !history.isEmpty();
            goBackLink.setVisible(canGoBack);
            ((GridData) goBackLink.getLayoutData()).exclude = !canGoBack;
        }

    }

    /**
     * The start or end date the task takes, in the invalid colour when the task stores none, with
     * links to edit it, to drop the stored date's time of day and to remove the stored date.
     */
    private class DatePart extends TaskInfoViewerPart {

        /**
         * True for the start date row, false for the end date row; one class serves both.
         */
        private final boolean start;

        private Label valueLabel;

        private Hyperlink editLink;

        private Hyperlink removeTimeLink;

        private Hyperlink removeDateLink;

        DatePart(boolean start) {
            this.start = start;
        }

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            // Four columns after the label: the value, then the edit, remove time and remove date
            // links.
            Composite row = createRow(parent, factory,
                    start ? TaskMessages.StartDate_label
                            : TaskMessages.EndDate_label, 4);
            valueLabel = factory.createLabel(row, ""); //$NON-NLS-1$
            valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                    false));
            editLink = createLink(row, factory,
                    TaskMessages.EditableValueViewer_EditLink_text,
                    new Runnable() {
                        public void run() {
                            editDate();
                        }
                    });
            removeTimeLink = createLink(row, factory,
                    TaskMessages.RemoveAction_RemoveTime, new Runnable() {
                        public void run() {
                            removeTime();
                        }
                    });
            removeDateLink = createLink(row, factory,
                    TaskMessages.RemoveAction_RemoveDate, new Runnable() {
                        public void run() {
                            changeDate(null);
                        }
                    });
            return row;
        }

        private DateInfo getStoredDate() {
            return start ? TaskInfoUtils.getStartDateInfo(getTask())
                    : TaskInfoUtils.getEndDateInfo(getTask());
        }

        /**
         * The date the task takes: the stored one moved by the dependencies, or the one
         * calculated from the other date and the duration.
         */
        private DateInfo getShownDate() {
            // Guards the calculate calls against a null task; with no task the row shows the no
            // date text.
            if (getTask() == null)
                return null;
            return start ? TaskInfoUtils.calculateStartDateInfo(getTask())
                    : TaskInfoUtils.calculateEndDateInfo(getTask());
        }

        @Override
        public void refresh() {
            DateInfo stored = getStoredDate();
            DateInfo shown = getShownDate();
            // The text shows the date the task takes, but the colour depends on the stored date,
            // so a date calculated from the other date and the duration appears in the invalid
            // colour.
            valueLabel.setText(shown == null ? TaskMessages.NoDate_text
                    : TaskInfoUtils.formatAll(shown.date, shown.allDay));
            valueLabel.setForeground(stored == null ? getInvalidForeground()
                    : getValidForeground());
            // Remove time is enabled only for a stored date that has a time of day; remove date
            // only when a date is stored at all.
            boolean editable = isEditable();
            editLink.setEnabled(editable);
            removeTimeLink.setEnabled(editable && stored != null
                    && !stored.allDay);
            removeDateLink.setEnabled(editable && stored != null);
        }

        /**
         * The dialog opens on the shown date, so editing a calculated date starts from it. "None"
         * also closes with OK but yields null, which changeDate treats as removing the stored
         * date.
         */
        private void editDate() {
            if (!isEditable())
                return;
            TimePickerDialog dialog = new TimePickerDialog(getControl()
                    .getShell(), getShownDate());
            if (dialog.open() == Window.OK) {
                changeDate(dialog.getDateInfo());
            }
        }

        /**
         * Keeps the stored day, marks it all-day and sets the time to midnight before storing it.
         */
        private void removeTime() {
            DateInfo stored = getStoredDate();
            if (stored == null)
                return;
            DateInfo date = new DateInfo(stored.date, true);
            date.setTime(0, 0, 0);
            changeDate(date);
        }

        /**
         * A null date removes the stored start or end date; edits are dropped while not editable.
         */
        private void changeDate(DateInfo date) {
            if (!isEditable())
                return;
            if (start) {
                TaskInfoUtils.changeStartDate(getTask(), getCommandStack(), date);
            } else {
                TaskInfoUtils.changeEndDate(getTask(), getCommandStack(), date);
            }
        }

    }

    /**
     * Picks a day and, when asked for, a time of day. "None" gives no date at all.
     */
    private static class TimePickerDialog extends Dialog {

        /**
         * Offsets from CLIENT_ID keep these button ids apart from the standard dialog ids such as
         * OK and Cancel.
         */
        private static final int TODAY_ID = IDialogConstants.CLIENT_ID + 1;

        private static final int NONE_ID = IDialogConstants.CLIENT_ID + 2;

        private final DateInfo initialDate;

        /**
         * Stays null after Cancel and after "None"; the caller only reads it when open returned
         * OK.
         */
        private DateInfo dateInfo = null;

        private DateTime calendar;

        private Button timeCheck;

        private DateTime time;

        TimePickerDialog(Shell parentShell, DateInfo initialDate) {
            super(parentShell);
            this.initialDate = initialDate;
        }

        /**
         * The picked date, or null after "None".
         */
        DateInfo getDateInfo() {
            return dateInfo;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText(TaskMessages.SelectTime_text);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            ((GridLayout) composite.getLayout()).numColumns = 2;
            // With no initial date the pickers start from today.
            Calendar shown = initialDate == null ? DateInfo.today()
                    : initialDate.date;

            Label dateLabel = new Label(composite, SWT.NONE);
            dateLabel.setText(TaskMessages.TimePicker_Date_label);
            dateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            calendar = new DateTime(composite, SWT.CALENDAR);
            // Calendar.MONTH and DateTime both count months from 0, so the month passes through
            // unchanged.
            calendar.setDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH),
                    shown.get(Calendar.DAY_OF_MONTH));

            timeCheck = new Button(composite, SWT.CHECK);
            timeCheck.setText(TaskMessages.AddPreciseTimeAction_text);
            timeCheck.setToolTipText(TaskMessages.AddPreciseTimeAction_toolTip);
            timeCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                    false, 2, 1));
            // The time check box starts selected only for an initial date that has a time of day.
            timeCheck.setSelection(initialDate != null && !initialDate.allDay);

            Label timeLabel = new Label(composite, SWT.NONE);
            timeLabel.setText(TaskMessages.TimePicker_Time_label);
            time = new DateTime(composite, SWT.TIME | SWT.SHORT);
            time.setTime(shown.get(Calendar.HOUR_OF_DAY),
                    shown.get(Calendar.MINUTE), shown.get(Calendar.SECOND));
            // The time picker can only be used while the check box is selected; the listener below
            // keeps the two in step.
            time.setEnabled(timeCheck.getSelection());
            timeCheck.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    time.setEnabled(timeCheck.getSelection());
                }
            });
            return composite;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Adding Today and None before calling super places them before the standard buttons.
            createButton(parent, TODAY_ID, TaskMessages.TimePicker_Today_text,
                    false);
            createButton(parent, NONE_ID, TaskMessages.TimePicker_None_text,
                    false);
            super.createButtonsForButtonBar(parent);
        }

        @Override
        protected void buttonPressed(int buttonId) {
            // Today moves only the calendar to the current day; the dialog stays open and the time
            // picker is left as it is.
            if (buttonId == TODAY_ID) {
                Calendar today = DateInfo.today();
                calendar.setDate(today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH),
                        today.get(Calendar.DAY_OF_MONTH));
            } else if (buttonId == NONE_ID) {
                // None closes with OK without going through okPressed, so dateInfo stays null and
                // the caller removes the stored date.
                dateInfo = null;
                setReturnCode(OK);
                close();
            } else {
                super.buttonPressed(buttonId);
            }
        }

        @Override
        protected void okPressed() {
            // Year, month and day come from the calendar widget; the time of day comes from
            // setTime: midnight for an all-day date, otherwise the picked hours and minutes with
            // zero seconds. Example: 5 March with 14:30 and the box checked gives 14:30:00 on 5
            // March.
            boolean allDay = !timeCheck.getSelection();
            Calendar date = DateInfo.today();
            date.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
            dateInfo = new DateInfo(date, allDay);
            if (allDay) {
                dateInfo.setTime(0, 0, 0);
            } else {
                dateInfo.setTime(time.getHours(), time.getMinutes(), 0);
            }
            super.okPressed();
        }

    }

    /**
     * The duration in days and hours; the calculated one in the invalid colour when none is
     * stored.
     */
    private class DurationPart extends TaskInfoViewerPart {

        private Spinner daysSpinner;

        private Spinner hoursSpinner;

        /**
         * While true, changeDuration ignores spinner events, so values written by refresh are not
         * taken as edits.
         */
        private boolean refreshing = false;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            Composite row = createRow(parent, factory,
                    TaskMessages.Duration_label, 4);
            daysSpinner = new Spinner(row, SWT.BORDER);
            // Spinner.setValues takes selection, minimum, maximum, digits, increment and page
            // increment: days run 0 to 9999 with a page of 7; hours run 0 to 23 with a page of 6,
            // so a whole day is entered in the days spinner.
            daysSpinner.setValues(0, 0, 9999, 0, 1, 7);
            factory.adapt(daysSpinner, true, true);
            factory.createLabel(row, TaskMessages.DurationDays_label);
            hoursSpinner = new Spinner(row, SWT.BORDER);
            hoursSpinner.setValues(0, 0, 23, 0, 1, 6);
            factory.adapt(hoursSpinner, true, true);
            factory.createLabel(row, TaskMessages.DurationHours_label);
            Listener listener = new Listener() {
                public void handleEvent(Event event) {
                    changeDuration();
                }
            };
            daysSpinner.addListener(SWT.Selection, listener);
            hoursSpinner.addListener(SWT.Selection, listener);
            return row;
        }

        @Override
        public void refresh() {
            refreshing = true;
            try {
                // The spinners show the calculated duration, while the colour below depends only
                // on whether a duration is stored.
                DurationInfo duration = getTask() == null ? null
                        : TaskInfoUtils.calculateDuration(getTask());
                boolean stored = TaskInfoUtils.getDurationInfo(getTask()) != null;
                daysSpinner.setSelection(duration == null ? 0 : duration
                        .getDays());
                hoursSpinner.setSelection(duration == null ? 0 : duration
                        .getHours());
                Color color = stored ? getValidForeground()
                        : getInvalidForeground();
                daysSpinner.setForeground(color);
                hoursSpinner.setForeground(color);
                // The tool tip repeats the duration in words; with no duration it is removed.
                String toolTip = duration == null ? null
                        : formatDuration(duration);
                daysSpinner.setToolTipText(toolTip);
                hoursSpinner.setToolTipText(toolTip);
                daysSpinner.setEnabled(isEditable());
                hoursSpinner.setEnabled(isEditable());
            } finally {
                refreshing = false;
            }
        }

        /**
         * Reads both spinners into one duration and stores it unless it equals the stored one.
         * With nothing stored any change is stored: if the calculated 1 day 0 hours is shown and
         * hours are set to 4, 1 day 4 hours becomes the stored duration.
         */
        private void changeDuration() {
            if (refreshing || !isEditable())
                return;
            DurationInfo duration = new DurationInfo(daysSpinner.getSelection(),
                    hoursSpinner.getSelection());
            DurationInfo old = TaskInfoUtils.getDurationInfo(getTask());
            // equals compares days and hours separately, so a stored 0 days 24 hours differs from
            // 1 day 0 hours and the edit goes ahead.
            if (old != null && old.equals(duration))
                return;
            TaskInfoUtils.changeDuration(getTask(), getCommandStack(), duration);
        }

    }

    /**
     * The progress as a percentage: one of the progress marker steps, or typed as e.g. "30%".
     */
    private class ProgressPart extends TaskInfoViewerPart {

        private Combo combo;

        private boolean refreshing = false;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            Composite row = createRow(parent, factory,
                    TaskMessages.Progress_label, 1);
            // Not read-only, so a percentage can be typed as well as picked.
            combo = new Combo(row, SWT.DROP_DOWN);
            combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            combo.setToolTipText(TaskMessages.EnterProgress_text);
            // Item 0 is the none entry; the marker steps follow it.
            combo.add(TaskMessages.NoneProgress_text);
            for (int step : PROGRESS_STEPS) {
                combo.add(step + "%"); //$NON-NLS-1$
            }
            factory.adapt(combo, true, true);
            Listener listener = new Listener() {
                public void handleEvent(Event event) {
                    changeProgress();
                }
            };
            combo.addListener(SWT.Selection, listener);
            // Selection covers picking from the list; DefaultSelection covers pressing Enter after
            // typing.
            combo.addListener(SWT.DefaultSelection, listener);
            return row;
        }

        @Override
        public void refresh() {
            refreshing = true;
            try {
                // Any negative value is shown as none in the invalid colour; -1 stands in for no
                // task.
                int progress = getTask() == null ? -1 : TaskInfoUtils
                        .calculateProgress(getTask());
                combo.setText(progress < 0 ? TaskMessages.NoneProgress_text
                        : progress + "%"); //$NON-NLS-1$
                combo.setForeground(progress < 0 ? getInvalidForeground()
                        : getValidForeground());
                combo.setEnabled(isEditable());
            } finally {
                refreshing = false;
            }
        }

        private void changeProgress() {
            if (refreshing || !isEditable())
                return;
            String text = combo.getText().trim();
            // Empty text or the none entry deletes the progress.
            if (text.length() == 0 || TaskMessages.NoneProgress_text.equals(text)) {
                TaskInfoUtils.deleteProgress(getTask(), getCommandStack());
                return;
            }
            // Everything from the first '%' on is dropped. Example: "30 %" becomes "30".
            int index = text.indexOf('%');
            if (index >= 0) {
                text = text.substring(0, index).trim();
            }
            int percentage;
            try {
                percentage = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                refresh();
                return;
            }
            // Clamped to 0 to 100. Examples: "150" becomes 100, "-5" becomes 0.
            percentage = Math.min(Math.max(percentage, 0), 100);
            IMarker marker = TaskInfoUtils.findPercentageMarker(percentage, true);
            // When no marker comes back, nothing is changed.
            if (marker != null) {
                TaskInfoUtils.changeProgress(getTask(), getCommandStack(),
                        percentage, marker);
            }
        }

    }

    /**
     * The priority: none, or one marker of the priority marker group.
     */
    private class PriorityPart extends TaskInfoViewerPart {

        private Combo combo;

        /**
         * Parallel to the combo items shifted by one: markers.get(i) is combo item i + 1, since
         * item 0 is the none entry.
         */
        private final List<IMarker> markers = new ArrayList<IMarker>();

        private boolean refreshing = false;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            Composite row = createRow(parent, factory,
                    TaskMessages.Priority_label, 1);
            // Read-only, so only the listed entries can be chosen.
            combo = new Combo(row, SWT.READ_ONLY | SWT.DROP_DOWN);
            combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            combo.setToolTipText(TaskMessages.SelectPriority_text);
            combo.add(TaskMessages.NonePriority_text);
            IMarkerSheet markerSheet = MindMapUI.getResourceManager()
                    .getSystemMarkerSheet();
            IMarkerGroup group = markerSheet == null ? null : markerSheet
                    .findMarkerGroup("priorityMarkers"); //$NON-NLS-1$
            // With no marker sheet or no priority group, the combo holds only the none entry.
            if (group != null) {
                for (IMarker marker : group.getMarkers()) {
                    markers.add(marker);
                    combo.add(marker.getName());
                }
            }
            factory.adapt(combo, true, true);
            combo.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    changePriority();
                }
            });
            return row;
        }

        @Override
        public void refresh() {
            refreshing = true;
            try {
                IMarker marker = getTask() == null ? null : TaskInfoUtils
                        .findMarker(getTask(), "priorityMarkers"); //$NON-NLS-1$
                int index = 0;
                // Matches by marker id; without a match, or without a marker, index stays 0 and
                // none is selected. There is no break, so the last match wins.
                for (int i = 0; marker != null && i < markers.size(); i++) {
                    if (markers.get(i).getId().equals(marker.getId())) {
                        index = i + 1;
                    }
                }
                combo.select(index);
                combo.setEnabled(isEditable());
            } finally {
                refreshing = false;
            }
        }

        private void changePriority() {
            if (refreshing || !isEditable())
                return;
            int index = combo.getSelectionIndex();
            // Index 0 (none) and -1 (no selection) both pass a null marker.
            IMarker marker = index <= 0 ? null : markers.get(index - 1);
            TaskInfoUtils.changePriorityMarker(getTask(), getCommandStack(),
                    marker);
        }

    }

    /**
     * Whether the task is a check point, which has no length.
     */
    private class CheckPointPart extends TaskInfoViewerPart {

        private Button check;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            // Created straight on the parent, without a row label, so the check box spans the
            // whole width.
            check = factory.createButton(parent, TaskMessages.CheckPoint_label,
                    SWT.CHECK);
            check.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (isEditable()) {
                        TaskInfoUtils.changeCheckPoint(getTask(),
                                getCommandStack(), check.getSelection());
                    }
                }
            });
            return check;
        }

        @Override
        public void refresh() {
            check.setSelection(TaskInfoUtils.getCheckPoint(getTask()));
            check.setEnabled(isEditable());
        }

    }

    /**
     * The assignee: typed, or picked from the workbook's and the saved assignees; a link opens the
     * saved assignees for editing.
     */
    private class AssigneePart extends TaskInfoViewerPart {

        private Combo combo;

        private Hyperlink savedLink;

        private boolean refreshing = false;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            // Two columns after the label: the combo, which fills the width, and the saved
            // assignees link.
            Composite row = createRow(parent, factory,
                    TaskMessages.AssignedTo_label, 2);
            combo = new Combo(row, SWT.DROP_DOWN);
            combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            combo.setToolTipText(TaskMessages.EnterAssignCombo_text);
            factory.adapt(combo, true, true);
            Listener listener = new Listener() {
                public void handleEvent(Event event) {
                    changeAssignee();
                }
            };
            combo.addListener(SWT.Selection, listener);
            combo.addListener(SWT.DefaultSelection, listener);
            // FocusOut also commits a typed name when the combo is left, not only on Enter or a
            // pick.
            combo.addListener(SWT.FocusOut, listener);
            savedLink = createLink(row, factory,
                    TaskMessages.Add_Saved_Assignee_label, new Runnable() {
                        public void run() {
                            // Only OK reloads the list, so names edited in the dialog show up in
                            // the combo.
                            ArrageAssigneeDialog dialog = new ArrageAssigneeDialog(
                                    getControl().getShell());
                            if (dialog.open() == Window.OK) {
                                refresh();
                            }
                        }
                    });
            return row;
        }

        private String getAssignee() {
            return TaskInfoUtils.getContent(getTask(), "assigned-to"); //$NON-NLS-1$
        }

        @Override
        public void refresh() {
            refreshing = true;
            try {
                // The TreeSet sorts the names and merges those found in both the workbook and the
                // saved list.
                Set<String> names = new TreeSet<String>();
                if (getTask() != null && getTask().getOwnedWorkbook() != null) {
                    names.addAll(TaskInfoUtils.loadAllAssignees(getTask()
                            .getOwnedWorkbook()));
                }
                for (AssigneeItem item : AssigneeSheetManager.getInstance()
                        .getAssigneeSheet().getAssignees()) {
                    names.add(item.getName());
                }
                // The list is rebuilt on each refresh; item 0 is the none entry.
                combo.removeAll();
                combo.add(TaskMessages.NoneAssignCombo_text);
                for (String name : names) {
                    combo.add(name);
                }
                String assignee = getAssignee();
                combo.setText(assignee == null ? "" : assignee); //$NON-NLS-1$
                combo.setEnabled(isEditable());
                // The saved assignees link needs only a task, not a command stack.
                savedLink.setEnabled(getTask() != null);
            } finally {
                refreshing = false;
            }
        }

        private void changeAssignee() {
            if (refreshing || !isEditable())
                return;
            // Empty text and the none entry both mean no assignee.
            String name = combo.getText().trim();
            if (name.length() == 0
                    || TaskMessages.NoneAssignCombo_text.equals(name)) {
                name = null;
            }
            String old = getAssignee();
            // Skipping an unchanged name matters because FocusOut fires whenever the combo loses
            // focus: focusing it and leaving without typing runs no command.
            if (name == null ? old == null : name.equals(old))
                return;
            TaskInfoUtils.changeAssigned(getTask(), getCommandStack(), name);
        }

    }

    /**
     * The task's dependencies in a table, with buttons to add one, remove the selected one and
     * show its predecessor; a double click edits one.
     */
    private class DependenciesPart extends TaskInfoViewerPart {

        private TableViewer tableViewer;

        private Button addButton;

        private Button removeButton;

        private Button viewButton;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            Composite composite = createComposite(parent, factory, 2);

            Label label = factory.createLabel(composite,
                    TaskMessages.Dependencies_label);
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                    2, 1));

            // SINGLE selection makes the first selected element the only one.
            tableViewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER
                    | SWT.FULL_SELECTION | SWT.V_SCROLL);
            Table table = tableViewer.getTable();
            table.setHeaderVisible(true);
            GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, false);
            // Tall enough for four rows plus the header; more rows scroll.
            tableData.heightHint = table.getItemHeight() * 4
                    + table.getHeaderHeight();
            table.setLayoutData(tableData);
            factory.adapt(table, true, true);
            ColumnViewerToolTipSupport.enableFor(tableViewer);
            // ArrayContentProvider needs the input from getDependencies to be an array or a
            // collection.
            tableViewer.setContentProvider(ArrayContentProvider.getInstance());

            TableViewerColumn predecessorColumn = new TableViewerColumn(
                    tableViewer, SWT.LEFT);
            predecessorColumn.getColumn().setText(
                    TaskMessages.DependencyViewer_PredecessorColumn_text);
            predecessorColumn.getColumn().setWidth(140);
            predecessorColumn.setLabelProvider(new DependencyLabelProvider(true));

            TableViewerColumn typeColumn = new TableViewerColumn(tableViewer,
                    SWT.LEFT);
            typeColumn.getColumn().setText(
                    TaskMessages.DependencyViewer_TypeColumn_text);
            typeColumn.getColumn().setWidth(110);
            typeColumn.setLabelProvider(new DependencyLabelProvider(false));

            tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    updateButtons();
                }
            });
            // An open event, such as a double click, edits the selected dependency.
            tableViewer.addOpenListener(new IOpenListener() {
                public void open(OpenEvent event) {
                    editDependency(getSelectedDependency());
                }
            });

            // The buttons stack in a single column to the right of the table.
            Composite buttons = createComposite(composite, factory, 1);
            buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
            addButton = createButton(buttons, factory,
                    TaskMessages.AddDependency_text,
                    TaskMessages.AddDependency_toolTip);
            addButton.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    addDependency();
                }
            });
            removeButton = createButton(buttons, factory,
                    TaskMessages.RemoveDependency_text,
                    TaskMessages.RemoveDependency_toolTip);
            removeButton.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    Dependency dependency = getSelectedDependency();
                    // Editability is checked again at click time, since the button may not yet
                    // reflect the latest state.
                    if (dependency != null && isEditable()) {
                        TaskInfoUtils.removeDependency(dependency,
                                getCommandStack());
                    }
                }
            });
            viewButton = createButton(buttons, factory,
                    TaskMessages.ViewPredecessor_text,
                    TaskMessages.ViewPredecessor_toolTip);
            viewButton.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    Dependency dependency = getSelectedDependency();
                    // Viewing is not an edit, so it works without a command stack.
                    if (dependency != null) {
                        showPredecessor(dependency.getPredecessor());
                    }
                }
            });
            return composite;
        }

        private Button createButton(Composite parent, WidgetFactory factory,
                String text, String toolTip) {
            Button button = factory.createButton(parent, text, SWT.PUSH);
            button.setToolTipText(toolTip);
            button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            return button;
        }

        private Dependency getSelectedDependency() {
            // Returns null when nothing is selected or the element is not a Dependency.
            Object element = ((IStructuredSelection) tableViewer.getSelection())
                    .getFirstElement();
            return element instanceof Dependency ? (Dependency) element : null;
        }

        @Override
        public void refresh() {
            // New input may drop the selection, so the buttons are updated right after.
            tableViewer.setInput(TaskInfoUtils.getDependencies(getTask()));
            updateButtons();
        }

        private void updateButtons() {
            Dependency dependency = getSelectedDependency();
            addButton.setEnabled(isEditable());
            removeButton.setEnabled(isEditable() && dependency != null);
            // View needs only a selected dependency whose predecessor still exists, not
            // editability.
            viewButton.setEnabled(dependency != null
                    && dependency.getPredecessor() != null);
        }

        private void addDependency() {
            if (!isEditable())
                return;
            // A null dependency makes the dialog create a new one rather than edit.
            DependencyEditDialog dialog = new DependencyEditDialog(getControl()
                    .getShell(), getTask(), null);
            if (dialog.open() == Window.OK) {
                TaskInfoUtils.addDependency(getTask(), dialog.getTask(),
                        dialog.getType(), getCommandStack());
            }
        }

        /**
         * A dependency whose predecessor is gone can only be deleted, after a confirmation.
         */
        private void editDependency(Dependency dependency) {
            if (dependency == null || !isEditable())
                return;
            Shell shell = getControl().getShell();
            // Without a predecessor the edit dialog is not opened; the dependency can only be
            // removed after confirmation.
            if (dependency.getPredecessor() == null) {
                if (MessageDialog.openConfirm(shell,
                        TaskMessages.DependencyViewer_ConfirmDeleteInvalidDependency_windowTitle,
                        TaskMessages.DependencyViewer_ConfirmDeleteInvalidDependency_message)) {
                    TaskInfoUtils.removeDependency(dependency, getCommandStack());
                }
                return;
            }
            DependencyEditDialog dialog = new DependencyEditDialog(shell,
                    getTask(), dependency);
            // Three outcomes: OK changes the predecessor and type, REMOVE_ID removes the
            // dependency, and anything else leaves it as it is.
            int ret = dialog.open();
            if (ret == Window.OK) {
                TaskInfoUtils.changeDependency(dependency, dialog.getTask(),
                        dialog.getType(), getCommandStack());
            } else if (ret == DependencyEditDialog.REMOVE_ID) {
                TaskInfoUtils.removeDependency(dependency, getCommandStack());
            }
        }

    }

    /**
     * One column of the dependency table: the predecessor's title, or the type's name. A
     * dependency whose predecessor is gone shows in the invalid colour with a tool tip.
     */
    private class DependencyLabelProvider extends ColumnLabelProvider {

        private final boolean predecessorColumn;

        DependencyLabelProvider(boolean predecessorColumn) {
            this.predecessorColumn = predecessorColumn;
        }

        @Override
        public String getText(Object element) {
            // The cast holds because the table input holds only dependencies.
            Dependency dependency = (Dependency) element;
            if (predecessorColumn) {
                ITopic predecessor = dependency.getPredecessor();
                return predecessor == null ? TaskMessages.DependencyViewer_NoPredecessor
                        : predecessor.getTitleText();
            }
            return Dependency.getTypeLabel(dependency.getType());
        }

        @Override
        public Color getForeground(Object element) {
            // A null foreground leaves the table's default colour for valid dependencies.
            return ((Dependency) element).getPredecessor() == null ? getInvalidForeground()
                    : null;
        }

        @Override
        public String getToolTipText(Object element) {
            if (((Dependency) element).getPredecessor() == null)
                return TaskMessages.DependencyViewer_InvalidDependency_toolTip;
            return null;
        }

    }

    /**
     * The link that removes all task info of the task in one undoable step, and the link that
     * shows the task in the Gantt chart.
     */
    private class ClearAllPart extends TaskInfoViewerPart {

        private Hyperlink clearLink;

        @Override
        protected Control doCreateControl(Composite parent,
                WidgetFactory factory) {
            // One column, so the two links stack, each right-aligned by createLink.
            Composite composite = createComposite(parent, factory, 1);
            clearLink = createLink(composite, factory,
                    TaskMessages.ClearAll_text, new Runnable() {
                        public void run() {
                            if (isEditable()) {
                                TaskInfoUtils.clearTaskInfo(getTask(),
                                        getCommandStack());
                            }
                        }
                    });
            ((GridData) clearLink.getLayoutData()).grabExcessHorizontalSpace = true;
            // The Gantt link opens its part whatever the task and editability, so it is not
            // touched by refresh.
            createLink(composite, factory, TaskMessages.GanttLink_text,
                    new Runnable() {
                        public void run() {
                            E4Utils.showPart(
                                    "org.fenbevo.ui.command.showDialogPart", //$NON-NLS-1$
                                    PlatformUI.getWorkbench()
                                            .getActiveWorkbenchWindow(),
                                    "org.fenbevo.ui.dialogPart.gantt", null, null); //$NON-NLS-1$
                        }
                    });
            return composite;
        }

        @Override
        public void refresh() {
            // Enabled only when editing is possible and the task still has some task info to
            // clear.
            clearLink.setEnabled(isEditable()
                    && !TaskInfoUtils.isAllTaskInfosClean(getTask()));
        }

    }

}
