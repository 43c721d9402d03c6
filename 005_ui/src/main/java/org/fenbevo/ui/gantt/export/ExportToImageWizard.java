/*
 * Collects a target file and a date range and writes the chart as a PNG through GanttImageCreator.
 * The range is kept in the wizard's own settings as START_TIME and END_TIME in milliseconds, with
 * TASK_BETWEEN recording the chosen mode. The page fills in the whole range when its controls are
 * built and writes it again on every radio or picker change, and doExport passes those same
 * settings to the creator. performFinish checks the target path and any overwrite before
 * exporting, and shows an error dialog if the export fails.
 */
package org.fenbevo.ui.gantt.export;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.fenbevo.verify.ui.VerifyWizardPageWithPro20141031;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.ITopic;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.internal.dialogs.DialogUtils;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.wizards.UncompletablePage;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MindMapUtils;
import org.fenbevo.ui.wizards.AbstractExportPage;
import org.fenbevo.ui.wizards.AbstractExportWizard;

/**
 * Writes the Gantt chart of a viewer as a PNG image: all tasks, or the tasks between two days.
 */
public class ExportToImageWizard extends AbstractExportWizard {

    /**
     * Supplies the root topic and the timeline; when it is null, addPages adds only the
     * uncompletable page.
     */
    private GanttViewer ganttViewer;

    /**
     * Created with each wizard; the page writes the range here and the creator reads it, so both
     * must use this one instance.
     */
    private IDialogSettings settings = new DialogSettings("ExportGanttToImage"); //$NON-NLS-1$

    public ExportToImageWizard(GanttViewer ganttViewer) {
        this.ganttViewer = ganttViewer;
        setWindowTitle(GanttMessages.GanttViewer_Export_To_Image);
        setDefaultPageImageDescriptor(
                MindMapUI.getImages().getWizBan("export_wiz.png")); //$NON-NLS-1$
    }

    public void addPages() {
        // Without a Gantt viewer, only an uncompletable page is added, so the wizard cannot
        // finish.
        if (ganttViewer != null) {
            // The verify page is added before the export page.
            addPage(new VerifyWizardPageWithPro20141031(
                    "ExportGanttToImage", GanttMessages.ExportToImagePage)); //$NON-NLS-1$
            addPage(new ImageExportPage());
        } else {
            addPage(new UncompletablePage("", "")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The range that all tasks take, from the earliest start to the latest end; the timeline's
     * origin when no task has a date.
     */
    private void setAllTasks() {
        // Each end of the range falls back to the origin on its own, so a missing start date does
        // not affect the end, or the other way round.
        ITopic root = (ITopic) ganttViewer.getInput();
        long origin = ganttViewer.getEditDomain().getTimelineModel()
                .getOriginDate().getTimeInMillis();
        Date start = TaskInfoUtils.getEarliestStartDate(root);
        Date end = TaskInfoUtils.getLatestEndDate(root);
        settings.put(ExportConstants.START_TIME, start == null ? origin : start.getTime());
        settings.put(ExportConstants.END_TIME, end == null ? origin : end.getTime());
    }

    public boolean performFinish() {
        // Returning false keeps the wizard open when there is no path or the user declines to
        // overwrite; isOverwriteWithoutPrompt skips the prompt.
        if (!hasTargetPath())
            return false;
        if (!isOverwriteWithoutPrompt() && new File(getTargetPath()).exists()
                && !DialogUtils.confirmOverwrite(getShell(), getTargetPath()))
            return false;
        try {
            // Runs with no progress monitor; a chart too large for an image still returns true
            // after the warning, so the wizard closes and no file is written.
            doExport(null, Display.getCurrent(), getShell());
        } catch (InvocationTargetException e) {
            // Any runtime failure in rendering or saving reaches this point wrapped by doExport.
            MessageDialog.openError(getShell(), GanttMessages.ExportToImageWizard_Error_text,
                    GanttMessages.ExportToImageWizard_Error_message);
            return false;
        }
        return true;
    }

    /**
     * Nothing is written for a chart too large for an image; the user is told.
     */
    protected void doExport(IProgressMonitor monitor, Display display,
            Shell parentShell) throws InvocationTargetException {
        // The creator renders from the same settings the page filled in, so the range picked there
        // is the range drawn.
        GanttImageCreator creator = new GanttImageCreator(display, ganttViewer,
                settings);
        try {
            Image image = creator.createPrintPreviewDetailedImage();
            if (image == null) {
                MessageDialog.openWarning(parentShell,
                        GanttMessages.ExportToImage_warningTitle1,
                        GanttMessages.ExportToImage_warning);
                return;
            }
            ImageLoader loader = new ImageLoader();
            // The image's data is saved before the finally block disposes the creator, which
            // disposes the image it made.
            loader.data = new ImageData[] { image.getImageData() };
            loader.save(getTargetPath(), SWT.IMAGE_PNG);
        } catch (RuntimeException e) {
            // Wrapped so that performFinish can show one error dialog for any runtime failure.
            throw new InvocationTargetException(e);
        } finally {
            creator.dispose();
        }
    }

    protected String getFormatName() {
        return "PNG"; //$NON-NLS-1$
    }

    protected String getSuggestedFileName() {
        // The root topic's title, passed through MindMapUtils.trimFileName, with the .png
        // extension added.
        return MindMapUtils.trimFileName(((ITopic) ganttViewer.getInput())
                .getTitleText()) + ".png"; //$NON-NLS-1$
    }

    private class ImageExportPage extends AbstractExportPage {

        private Button allTasksRadio;

        private Button tasksBetweenRadio;

        private DateInfoPickerViewer2 startPicker;

        private DateInfoPickerViewer2 endPicker;

        public ImageExportPage() {
            super("imageExportPage", GanttMessages.ExportToImagePage, null); //$NON-NLS-1$
            setDescription(GanttMessages.ImageExportPage_description);
        }

        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            // Four columns: the all-tasks radio spans the first row; the between radio, start
            // picker, "and" label and end picker share the second; the file controls span a row
            // below.
            composite.setLayout(new GridLayout(4, false));
            setControl(composite);

            allTasksRadio = new Button(composite, SWT.RADIO);
            allTasksRadio.setText(GanttMessages.ExportToImageWizard_AllTopics_text);
            allTasksRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                    false, 4, 1));
            tasksBetweenRadio = new Button(composite, SWT.RADIO);
            tasksBetweenRadio
                    .setText(GanttMessages.ExportToImageWizard_TasksBetween_text);
            startPicker = new DateInfoPickerViewer2(composite);
            new Label(composite, SWT.NONE)
                    .setText(GanttMessages.ExportToImageWizard_and_text);
            endPicker = new DateInfoPickerViewer2(composite);

            // The range is filled in before the pickers are set, because toCalendar reads the
            // stored times; both pickers start on the whole task range.
            setAllTasks();
            startPicker.setSelection(new StructuredSelection(new DateInfo(
                    toCalendar(ExportConstants.START_TIME), false)), false);
            endPicker.setSelection(new StructuredSelection(new DateInfo(
                    toCalendar(ExportConstants.END_TIME), false)), false);
            // Setting the selection in code fires no selection event, so TASK_BETWEEN stays
            // unstored until the user changes a radio or a picker.
            allTasksRadio.setSelection(true);
            hookWidget(allTasksRadio, SWT.Selection);
            hookWidget(tasksBetweenRadio, SWT.Selection);
            // A date change in either picker checks and stores the range again while the between
            // mode is on; in all-tasks mode it only recomputes the whole range.
            ISelectionChangedListener rangeListener = new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    updateRange();
                }
            };
            startPicker.addSelectionChangedListener(rangeListener);
            endPicker.addSelectionChangedListener(rangeListener);

            createFileControls(composite).setLayoutData(new GridData(SWT.FILL,
                    SWT.CENTER, true, false, 4, 1));
        }

        private Calendar toCalendar(String key) {
            // Turns a stored millisecond time into a calendar in the default time zone.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(settings.getLong(key));
            return date;
        }

        protected void handleWidgetEvent(Event event) {
            if (event.widget == allTasksRadio || event.widget == tasksBetweenRadio)
                updateRange();
            else
                super.handleWidgetEvent(event);
        }

        /**
         * The chosen days, the end taken to its end; a start after the end is refused, and the
         * page cannot finish while it is.
         */
        private void updateRange() {
            // The mode is stored first, so it is kept even when the range below is refused.
            settings.put(ExportConstants.TASK_BETWEEN, tasksBetweenRadio.getSelection());
            if (!tasksBetweenRadio.getSelection()) {
                setAllTasks();
                setErrorMessage(null);
                updateStatus();
                return;
            }
            Calendar start = startPicker.getSelectedDate();
            Calendar end = endPicker.getSelectedDate();
            // When the range is refused, the settings keep the last valid start and end, and the
            // error message blocks finishing.
            if (start == null || end == null || start.after(end)) {
                setErrorMessage(GanttMessages.ExportToImageWizard_InvalidValue_text);
                updateStatus();
                return;
            }
            // Adding a day makes the end day included: a start and an end on the same day cover
            // that whole day instead of no time at all.
            end.add(Calendar.DAY_OF_MONTH, 1);
            settings.put(ExportConstants.START_TIME, start.getTimeInMillis());
            settings.put(ExportConstants.END_TIME, end.getTimeInMillis());
            setErrorMessage(null);
            updateStatus();
        }

        protected boolean isPageCompletable() {
            // An error message from updateRange blocks finishing even when the base page's own
            // checks pass.
            return getErrorMessage() == null && super.isPageCompletable();
        }

        protected void setDialogFilters(FileDialog dialog, List<String> filterNames,
                List<String> filterExtensions) {
            // Inserted at index 0 so that PNG is the first filter in the file dialog.
            filterNames.add(0, "PNG (*.png)"); //$NON-NLS-1$
            filterExtensions.add(0, "*.png"); //$NON-NLS-1$
            super.setDialogFilters(dialog, filterNames, filterExtensions);
        }

    }

}
