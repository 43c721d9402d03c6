/*
 * Fills hours and minutes from the service's last duration and, on Start, turns them back into
 * seconds for TimerService.start. Without that service the dialog still opens and closes but
 * starts nothing.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.fenbevo.gef.IGraphicalViewer;

/**
 * Sets the brainstorm timer of the viewer: hours and minutes to count down, and whether it ticks.
 * Start hands them to the viewer's TimerService, which shows and starts the timer.
 */
public class TimerSettingsDialog extends Dialog {

    private final IGraphicalViewer viewer;

    private Spinner hours;

    private Spinner minutes;

    private Button dida;

    public TimerSettingsDialog(IGraphicalViewer viewer, Shell parentShell) {
        super(parentShell);
        this.viewer = viewer;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(BrainstormMessages.TimerSettingsDialog_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // Four columns: each label and spinner pair fills two, so hours and minutes share one row,
        // and the check box spans all four below them.
        composite.setLayout(new GridLayout(4, false));
        TimerService timer = getTimerService();
        int seconds = timer == null ? 0 : timer.getDuration();
        hours = createSpinner(composite, BrainstormMessages.TimerSettingsDialog_HoursLabel_text,
                23, seconds / 3600);
        minutes = createSpinner(composite,
                BrainstormMessages.TimerSettingsDialog_MinutesLabel_text, 59,
                seconds == 0 ? 10 : seconds / 60 % 60);
        dida = new Button(composite, SWT.CHECK);
        dida.setText(BrainstormMessages.TimerSettingsDialog_DiDaButton_text);
        dida.setSelection(timer != null && timer.isDida());
        dida.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
        return composite;
    }

    private static Spinner createSpinner(Composite parent, String text, int maximum, int value) {
        new Label(parent, SWT.NONE).setText(text);
        Spinner spinner = new Spinner(parent, SWT.BORDER);
        // Sets the value, a range from 0 to the maximum, no decimal digits, a step of 1 and a page
        // step of 5.
        spinner.setValues(value, 0, maximum, 0, 1, 5);
        return spinner;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID,
                BrainstormMessages.TimerSettingsDialog_StartButton_text, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Start: a time of zero starts nothing.
     */
    @Override
    protected void okPressed() {
        // Example: 1 hour and 30 minutes give 5400 seconds; the dialog closes in every case, even
        // when nothing is started.
        int seconds = hours.getSelection() * 3600 + minutes.getSelection() * 60;
        TimerService timer = getTimerService();
        if (timer != null && seconds > 0)
            timer.start(seconds, dida.getSelection());
        super.okPressed();
    }

    private TimerService getTimerService() {
        return (TimerService) viewer.getService(TimerService.class);
    }

}
