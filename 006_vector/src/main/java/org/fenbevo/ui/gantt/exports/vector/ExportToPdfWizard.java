/*
 * Builds a wizard that exports a Gantt chart to a PDF file through a settings page with a live
 * multi-page preview. Controls store page size, orientation, time range, page counts and a lock
 * flag in one lazily created DialogSettingsDecorator. That decorator is shared by the page, the
 * preview image creator and the page-border computation. Every stored change goes through update,
 * which cancels the previous preview job and schedules a new one. After a delay, the job posts the
 * image rebuild back to the UI thread. On finish the wizard checks the path, the extension and
 * overwriting, cancels any pending preview job, and runs GanttPdfExporter inside the container's
 * progress runnable before launching the written file.
 */
package org.fenbevo.ui.gantt.exports.vector;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.fenbevo.verify.ui.VerifyWizardPageWithPro20141031;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.gantt.export.DateInfoPickerViewer2;
import org.fenbevo.ui.gantt.export.ExportConstants;
import org.fenbevo.ui.gantt.export.GanttImageCreator;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeHeaderViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;
import org.fenbevo.ui.gantt2.viewer.TimelineModel;
import org.fenbevo.ui.internal.dialogs.DialogMessages;
import org.fenbevo.ui.internal.dialogs.DialogUtils;
import org.fenbevo.ui.internal.exports.vector.pdf.PDFMapConstants;
import org.fenbevo.ui.internal.exports.vector.pdf.PDFMapConstants.Orientation;
import org.fenbevo.ui.internal.exports.vector.pdf.PDFMapConstants.PageMargins;
import org.fenbevo.ui.internal.exports.vector.pdf.PDFMapConstants.PageSize;
import org.fenbevo.ui.internal.print.multipage.DialogSettingsDecorator;
import org.fenbevo.ui.internal.print.multipage.MultipageImagePreviewViewer;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.wizards.UncompletablePage;
import org.fenbevo.ui.internal.wizards.WizardMessages;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.util.Logger;
import org.fenbevo.ui.util.MindMapUtils;
import org.fenbevo.ui.util.UnitConvertor;
import org.fenbevo.ui.wizards.AbstractExportPage;
import org.fenbevo.ui.wizards.AbstractExportWizard;

/**
 * Wizard around one GanttViewer; when that viewer is null only a placeholder page exists and the
 * page field stays null.
 */
public class ExportToPdfWizard extends AbstractExportWizard {

    /**
     * What the preview area shows for each phase: a title that may depend on the current image, an
     * SWT system color id for the foreground, and SWT placement flags for the title.
     */
    private enum PreviewState {

        /**
         * Showing has no fixed title; with a live image it reports the pixel size, so a 600 by 400
         * image gives "600 x 400", and with a null or disposed image it falls back to the null
         * base title.
         */
        Showing(null, SWT.COLOR_DARK_GRAY, SWT.RIGHT | SWT.BOTTOM) {
            @Override
            public String getTitle(Image image, boolean largeImage) {
                if (image != null && !image.isDisposed()) {
                    Rectangle r = image.getBounds();
                    return String.format("%d x %d", r.width, r.height); //$NON-NLS-1$
                }
                return super.getTitle(image, largeImage);
            }
        },
        /**
         * Generating shows its fixed message in dark gray with placement flags of 0.
         */
        Generating(Messages.ExportWizard_Generating_text, SWT.COLOR_DARK_GRAY,
                0),
        /**
         * Error puts the failure text and the export-directly hint on two lines in dark red, and
         * appends the large-content note when the caller flags the image as large.
         */
        Error(Messages.ExportWizard_Failed_text
                + "\n" + Messages.ExportWizard_ExportDirectly_text, //$NON-NLS-1$
                SWT.COLOR_DARK_RED, 0) {
            @Override
            public String getTitle(Image image, boolean largeImage) {
                return makeErrorMessage(super.getTitle(image, largeImage),
                        largeImage);
            }
        };

        /**
         * Joins the note with a single space, only when largeImage is true; otherwise the message
         * is returned unchanged.
         */
        private static String makeErrorMessage(String originalMessage,
                boolean largeImage) {
            if (largeImage)
                return originalMessage + " " //$NON-NLS-1$
                        + Messages.ExportWizard_ContentLarge_text;
            return originalMessage;
        }

        /**
         * Null for Showing, which computes its title from the image instead.
         */
        private String title;
        /**
         * An SWT.COLOR_* constant resolved against the control's display in setColor.
         */
        private int colorId;

        /**
         * Passed unchanged to the preview viewer's setTitlePlacement.
         */
        private int titlePlacement;

        PreviewState(String title, int colorId, int titlePlacement) {
            this.title = title;
            this.colorId = colorId;
            this.titlePlacement = titlePlacement;
        }

        /**
         * The base version ignores both arguments; Showing and Error override it.
         */
        public String getTitle(Image image, boolean largeImage) {
            return title;
        }

        /**
         * System colors belong to the display, so nothing is allocated here and nothing needs
         * disposing.
         */
        public void setColor(Control control) {
            control.setForeground(control.getDisplay().getSystemColor(colorId));
        }

        public int getTitlePlacement() {
            return titlePlacement;
        }

    }

    /**
     * 72 dots per inch, used when turning page sizes into millimetres; a width of 720 dots is 10
     * inches, which is 254.0 mm.
     */
    private static final Point PAGE_DPI = new Point(72, 72);

    /**
     * Delay in milliseconds before a scheduled preview job runs; a further change inside this
     * window cancels the waiting job and starts the wait again.
     */
    private static final long PREVIEW_DELAY = 1000;

    /**
     * Keys into the shared dialog settings; the page writes them, and the preview creator, the
     * border computation and the exporter receive the same settings object.
     */
    private static final String SETTING_PAGE_SIZE = "PageSize"; //$NON-NLS-1$
    private static final String SETTING_TIME_RANGE = "timeRange"; //$NON-NLS-1$
    private static final String SETTING_ORIENTATION = "Orientation"; //$NON-NLS-1$
    private static final String SETTING_WIDTH_PAGES = "widthPages"; //$NON-NLS-1$
    private static final String SETTING_HEIGHT_PAGES = "heightPages"; //$NON-NLS-1$
    private static final String SETTING_ASPECT_RATIO_LOCKED = "aspectRatioLocked"; //$NON-NLS-1$
    private static final String SETTING_FILL_HEIGHT = "fillHeight"; //$NON-NLS-1$
    private static final String SETTING_START_TIME = "startTime"; //$NON-NLS-1$
    private static final String SETTING_END_TIME = "endTime"; //$NON-NLS-1$

    /**
     * May be null, in which case addPages installs only the placeholder page.
     */
    private GanttViewer ganttViewer;

    /**
     * Created on the first call to getDialogSettings; getImageBorderBounds reads this field
     * directly, so that call must already have happened.
     */
    private IDialogSettings settings;

    /**
     * Set only when a viewer exists; performFinish reads its preview state and cancels its job.
     */
    private PdfExportPage page;

    /**
     * Dialog settings come from the Gantt plugin and are later wrapped by getDialogSettings; the
     * progress monitor is requested because doExport runs through the container.
     */
    public ExportToPdfWizard(GanttViewer ganttViewer) {
        this.ganttViewer = ganttViewer;
        setWindowTitle(Messages.ExportWizard_Window_Title);
        setDefaultPageImageDescriptor(
                MindMapUI.getImages().getWizBan("export_wiz.png")); //$NON-NLS-1$
        setDialogSettings(GanttPlugin.getDefault().getDialogSettings());
        setNeedsProgressMonitor(true);
    }

    /**
     * With a viewer, two pages are added and the second, the export page, is kept in the page
     * field; without one, a single placeholder page is added.
     */
    public void addPages() {
        if (this.ganttViewer != null) {
            addPage(new VerifyWizardPageWithPro20141031(
                    "ExportGanttToPDF", Messages.ExportToPdfWizard_Exporting_Gantt_to_PDF_Action)); //$NON-NLS-1$
            addPage(page = new PdfExportPage(ganttViewer));
        } else {
            // Empty title, message and description, as nothing can be exported without a viewer.
            UncompletablePage errorPage = new UncompletablePage("", "");
            errorPage.setDescription("");
            addPage(errorPage);
        }
    }

    /**
     * Every failed check returns false and keeps the wizard open; the order is preview error, path
     * legality, job cancel, target presence, extension, overwrite, and finally the export itself.
     */
    @Override
    public boolean performFinish() {
        // A failed preview does not block the export, but the user has to confirm it first.
        if (page.getPreviewState() == PreviewState.Error
                && !MessageDialog.openConfirm(getShell(),
                        Messages.ExportWizard_Confirm_text,
                        Messages.ExportWizard_Confirm_message)) {
            return false;
        }

        // Checked before anything else, so an unusable path only shows a notice and leaves the
        // preview job running.
        if (!isLegalPath(getTargetPath())) {
            MessageDialog.openInformation(getShell(),
                    WizardMessages.ExportPage_FindFileFail_title,
                    WizardMessages.ExportPage_FindFileFail_message);
            return false;
        }

        // Stops a waiting preview job so it does not rebuild images while the export runs.
        if (page != null) {
            page.cancel();
        }
        if (!hasTargetPath())
            return false;

        // Both arguments are the same extension, and isExtensionCompatible only compares the
        // second with ".pdf", so any other extension asks the user to confirm with the file and
        // format names.
        if (!isExtensionCompatible(FileUtils.getExtension(getTargetPath()),
                FileUtils.getExtension(getTargetPath()))) {
            String fileName = new File(getTargetPath()).getName();
            String formatName = getFormatName();
            String messages = NLS
                    .bind(WizardMessages.Export_UncompatibleFormat_message,
                            fileName, formatName);
            if (!MessageDialog.openConfirm(getShell(),
                    WizardMessages.Export_UncompatibleFormat_title, messages))
                return false;
        }
        // An existing file is overwritten only if the no-prompt option is set or the user agrees.
        if (!isOverwriteWithoutPrompt() && new File(getTargetPath()).exists()
                && !DialogUtils.confirmOverwrite(getShell(), getTargetPath())) {
            return false;
        }
        // The wizard closes only when doExport returns true.
        return doExport();
    }

    /**
     * Accepts a path only if it contains the platform separator, the part before the last
     * separator is an existing directory, and the file name after it contains none of the nine
     * listed characters.
     */
    private boolean isLegalPath(String targetPath) {
        boolean isLagel = true;
        // A bare file name with no directory part, such as "a.pdf", is rejected here.
        if (targetPath.lastIndexOf(java.io.File.separator) < 0)
            return false;
        String path = targetPath.substring(0,
                targetPath.lastIndexOf(java.io.File.separator));
        File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            String fileName = targetPath
                    .substring(targetPath.lastIndexOf(java.io.File.separator) + 1);
            // Characters rejected in the file name; on Windows "C:\out\a?b.pdf" fails on the
            // question mark even though the directory exists.
            String[] letters = new String[] { "/", ":", "\\", "*", "?", "\"",
                    "<", ">", "|" };
            for (int i = 0; i < letters.length; i++) {
                if (fileName.indexOf(letters[i]) != -1) {
                    isLagel = false;
                    break;
                }
            }
        } else {
            isLagel = false;
        }
        return isLagel;
    }

    /**
     * The container runs the runnable forked and cancelable, but the runnable at once syncExecs
     * the export back onto the UI thread. Exceptions from the export are handled inside that
     * runnable: the stack trace is printed, the target file is deleted and a notice is shown. The
     * runnable then ends normally, so this method still returns true.
     */
    private boolean doExport() {
        // performFinish runs on the UI thread, so this is the UI display that the forked runnable
        // later hands work back to.
        final Display display = Display.getCurrent();
        // Looked up here on the UI thread and passed through to launchTargetFile.
        final Shell parentShell = findParentShell(display);
        try {
            getContainer().run(true, true, new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    display.syncExec(new Runnable() {
                        public void run() {
                            try {
                                doExport(monitor, display, parentShell);
                            } catch (Exception e) {
                                e.printStackTrace();
                                deleteTargetFile();
                                MessageDialog.openInformation(
                                        Display.getDefault().getActiveShell(),
                                        Messages.ExportWizard_Error_text,
                                        Messages.ExportWizard_Error_message);
                            }
                        }
                    });

                }
            });
            // Reached also after an export exception was handled inside the runnable, so the
            // wizard closes in that case too.
            return true;
        } catch (Throwable e) {
            // Only exceptions escaping the container's run arrive here, for example an
            // interruption or a wrapped failure.
            Throwable cause = e;
            // An interruption counts as user cancellation: the wizard stays open and no error is
            // shown.
            if (cause instanceof InterruptedException
                    || cause instanceof InterruptedIOException) {
                return false;
            }
            // Unwraps nested InvocationTargetExceptions down to the first one without a cause, so
            // the message shown belongs to the real failure.
            while (cause instanceof InvocationTargetException) {
                Throwable t = ((InvocationTargetException) cause).getCause();
                if (t == null)
                    break;
                cause = t;
            }
            final Throwable ex = cause;
            // Posted with asyncExec so the error is reported after this call returns;
            // handleExportException logs it and shows it on the page.
            display.asyncExec(new Runnable() {
                public void run() {
                    handleExportException(ex);
                }
            });
            return false;
        }
    }

    /**
     * Writes the PDF to the target path using the shared dialog settings, then opens the written
     * file unless the monitor was canceled.
     */
    protected void doExport(IProgressMonitor monitor, Display display,
            Shell parentShell)
            throws InvocationTargetException, InterruptedException {
        new GanttPdfExporter(ganttViewer, getTargetPath(), getDialogSettings(),
                display).export();
        if (!monitor.isCanceled()) {
            launchTargetFile(true, monitor, display, parentShell);
        }
    }

    /**
     * Used after a failed export to remove a partly written file; the boolean result of
     * File.delete is not checked.
     */
    private void deleteTargetFile() {
        String path = this.getTargetPath();
        File file = new File(path);
        file.delete();
    }

    /**
     * Returns the wizard dialog's parent window only if it is a Shell that is not disposed and
     * lives on the given display; otherwise null.
     */
    private Shell findParentShell(Display display) {
        Shell shell = getContainer().getShell();
        if (shell != null) {
            Composite shellParent = shell.getParent();
            if (shellParent instanceof Shell) {
                Shell parentShell = (Shell) shellParent;
                if (!parentShell.isDisposed()
                        && parentShell.getDisplay() == display)
                    return parentShell;
            }
        }
        return null;
    }

    /**
     * @return the format name
     */
    protected String getFormatName() {
        return Messages.ExportWizard_FileFormat_PDF;
    }

    /**
     * Only the extension argument is compared, with exact case, so ".pdf" passes and ".PDF" does
     * not.
     */
    protected boolean isExtensionCompatible(String path, String extension) {
        return ".pdf".equals(extension); //$NON-NLS-1$
    }

    /**
     * Logs the failure with the format name, then shows the exception's localized message as the
     * export page's error message.
     */
    protected void handleExportException(Throwable e) {
        Logger.log(e,
                NLS.bind(WizardMessages.Export_FailedWhenExport, getFormatName()));
        page.setErrorMessage(e.getLocalizedMessage());
    }

    /**
     * The viewer input must be an ITopic; any other input type fails here with a
     * ClassCastException.
     */
    private ITopic getCentralTopic() {
        return (ITopic) ganttViewer.getInput();
    }

    /**
     * The central topic's title trimmed by MindMapUtils.trimFileName, with ".pdf" appended.
     */
    protected String getSuggestedFileName() {
        String fileName = getCentralTopic().getTitleText();
        String replacedFileName = MindMapUtils.trimFileName(fileName);
        return replacedFileName + ".pdf"; //$NON-NLS-1$
    }

    /**
     * Settings page whose controls feed handleWidgetEvent, which stores each value and calls
     * update; update syncs the controls and schedules a new preview. The page also derives the
     * dependent page count when the two counts are locked together.
     */
    private class PdfExportPage extends AbstractExportPage {

        /**
         * Background job that builds nothing itself: it checks the settings, then posts the whole
         * preview rebuild to the UI thread, because widgets and images are used there.
         */
        private class GeneratePreviewJob extends Job {

            /**
             * The display whose thread runs the posted rebuild.
             */
            private Display display;

            public GeneratePreviewJob(Display display) {
                super(Messages.ExportWizard_GenerateContent_text);
                this.display = display;
            }

            /**
             * If the decorator reports changes made after generatePreview cleared its dirty flag,
             * the job returns CANCEL without rebuilding, because a newer request is expected to
             * follow.
             */
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (PdfExportPage.this
                        .getDialogSettings() instanceof DialogSettingsDecorator) {
                    if (((DialogSettingsDecorator) PdfExportPage.this
                            .getDialogSettings()).isDirty()) {
                        return new Status(IStatus.CANCEL,
                                "org.fenbevo.ui", Messages.ExportWizard_Generating_text); //$NON-NLS-1$
                    }
                }
                // The 100 units are split evenly around posting the rebuild, so the reported
                // progress covers the hand-off and not the rebuild itself.
                monitor.beginTask(null, 100);
                monitor.worked(50);

                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The field is cleared only if no newer job has replaced this one since it
                        // was scheduled. This runs on the UI thread, like the assignment.
                        if (generatePreviewJob == GeneratePreviewJob.this)
                            generatePreviewJob = null;
                        // Clears the Generating message: a null image in the Showing state gives a
                        // null title.
                        asyncUpdateViewer(display, null, PreviewState.Showing,
                                false, null);

                        // Rebuilds the whole and per-page images, shows the first page and then
                        // resets the preview ratio for the new images.
                        createPreviewImage();
                        viewer.setImageIndex(0);
                        viewer.initPreviewImageRatio();
                        // When checkImage returns false, the preview switches to the Error state,
                        // which performFinish later reads to ask for confirmation.
                        if (!getPreviewImageCreator(display).checkImage())
                            /* judge if image has contents */
                            asyncUpdateViewer(display, null, PreviewState.Error,
                                    false, null);
                    }
                });
                monitor.worked(50);
                monitor.done();

                // This status is returned as soon as the rebuild has been posted, before it has
                // run.
                return new Status(IStatus.OK, "org.fenbevo.ui.gantt", //$NON-NLS-1$
                        Messages.ExportWizard_Generated_text);
            }

        }

        /**
         * Page name passed to the superclass constructor.
         */
        private static final String PDF_EXPORT_PAGE_NAME = "pdfExportPage"; //$NON-NLS-1$

        /**
         * Items follow PageSize.values() order, so a selection index maps straight back to a
         * PageSize.
         */
        private Combo pageSizeCombo;

        /**
         * Lower bound of the date range, taken from the earliest task start or else the timeline
         * origin; also used as the start time when all tasks are exported.
         */
        private Calendar minTime;

        /**
         * Upper bound of the date range, taken from the latest task end or else the timeline
         * origin; also used as the end time when all tasks are exported.
         */
        private Calendar maxTime;

        /**
         * Set while update runs; any nested call to update during that time returns at once
         * without doing anything.
         */
        private boolean updating = false;

        private MultipageImagePreviewViewer viewer;

        /**
         * The job most recently scheduled; the job clears it after it runs if no newer job has
         * replaced it, and cancel clears it too.
         */
        private GeneratePreviewJob generatePreviewJob;

        /**
         * Created on first use and kept; its header and content images are marked invalid whenever
         * the time range changes.
         */
        private PreviewImageCreator previewImageCreator;

        private DateInfoPickerViewer2 startDatePicker;

        private DateInfoPickerViewer2 endDatePicker;

        private Button allTasksRadio;

        private Button tasksBetweenRadio;

        private Button landscapeRadio;

        private Button portraitRadio;

        /**
         * Range 1 to 100 at creation; initWidthHeightPages replaces the maximum with a value
         * computed from the chart size.
         */
        private Spinner widthPages;

        private Spinner heightPages;

        /**
         * When checked, the two page counts are locked together and one is derived from the other.
         */
        private Button pageLockCheck;

        /**
         * True while one spinner is set from the other; the Modify event this causes then only
         * stores the value instead of recomputing the other spinner or scheduling a preview.
         */
        private boolean isRefreshingPages = false;

        private GanttViewer ganttViewer;

        /**
         * Last state given to updateViewer; null until the first update.
         */
        private PreviewState previewState;

        private PdfExportPage(GanttViewer ganttViewer) {
            super(PDF_EXPORT_PAGE_NAME, Messages.ExportWizard_GeneratePdf_text,
                    null);
            setDescription(Messages.ExportWizard_ExportToPdf_message);
            this.ganttViewer = ganttViewer;
        }

        /**
         * Two-column grid with the preview on the left and the settings on the right. Both are
         * built before update(null), which reads settings into every control, sets the background
         * image, sets the spinner maxima and starts a preview at once.
         */
        public void createControl(Composite parent) {
            Composite container = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 7;
            layout.marginWidth = 7;
            container.setLayout(layout);
            container.setLayoutData(new GridData(GridData.FILL_BOTH));
            setControl(container);

            createPreviewControl(container);
            createSettingsPart(container);
            update(null);
        }

        /**
         * Label and control pairs in two columns, with 25 px between rows; the file group spans
         * both columns at the bottom.
         */
        private void createSettingsPart(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            composite.setLayoutData(layoutData);
            GridLayout layout = new GridLayout(2, false);
            layout.horizontalSpacing = 15;
            layout.verticalSpacing = 25;
            composite.setLayout(layout);

            createPageSizeControls(composite);
            createTimeRangeSection(composite);
            createOrientationSection(composite);
            createPagesSection(composite);
            createFileGroup(composite);
        }

        /**
         * Page size row: a bold label indented 4 px from the top, and a read-only combo showing
         * each size in millimetres.
         */
        private void createPageSizeControls(Composite parent) {
            Label label = new Label(parent, SWT.NONE);
            GridData layoutData = new GridData(SWT.RIGHT, SWT.TOP, false,
                    false);
            layoutData.verticalIndent = 4;
            label.setLayoutData(layoutData);
            label.setFont(FontUtils.getBold(FontUtils.getRelativeHeight(
                    JFaceResources.DEFAULT_FONT, SWT.NORMAL)));
            label.setText(Messages.ExportWizard_PageSize);

            pageSizeCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gridData.widthHint = 250;
            pageSizeCombo.setLayoutData(gridData);
            pageSizeCombo.setItems(getPageSizeDescriptions());
            // find returns -1 when the saved size is not listed, and Combo.select ignores an
            // out-of-range index, leaving the combo empty.
            pageSizeCombo.select(getPageSizeSelection());
            // Selection events are routed to handleWidgetEvent, which stores the chosen size name.
            hookWidget(pageSizeCombo, SWT.Selection);
        }

        /**
         * initTimeRange runs first because the date pickers created further down read minTime and
         * maxTime as their bounds and initial values.
         */
        private void createTimeRangeSection(Composite parent) {
            initTimeRange();
            Label label = new Label(parent, SWT.NONE);
            label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
            label.setFont(FontUtils.getBold(FontUtils.getRelativeHeight(
                    JFaceResources.DEFAULT_FONT, SWT.NORMAL)));
            label.setText(Messages.ExportWizard_DateRange);

            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(1, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            composite.setLayout(layout);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

            allTasksRadio = new Button(composite, SWT.RADIO);
            allTasksRadio.setText(Messages.ExportWizard_AllTasks);
            allTasksRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                    false));
            // Only this radio is hooked; the handler reads tasksBetweenRadio's state, so it relies
            // on SWT also sending Selection to a radio when it becomes deselected.
            hookWidget(allTasksRadio, SWT.Selection);

            createTaskBetweenOption(composite);
        }

        /**
         * Orientation row with landscape and portrait radios side by side, 20 px apart.
         */
        private void createOrientationSection(Composite parent) {
            Label label = new Label(parent, SWT.NONE);
            label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
            label.setFont(FontUtils.getBold(FontUtils.getRelativeHeight(
                    JFaceResources.DEFAULT_FONT, SWT.NORMAL)));
            label.setText(Messages.ExportWizard_Orientation);

            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            layout.horizontalSpacing = 20;
            composite.setLayout(layout);
            composite.setLayoutData(
                    new GridData(SWT.LEFT, SWT.TOP, true, false));

            landscapeRadio = new Button(composite, SWT.RADIO);
            landscapeRadio.setData(2);
            landscapeRadio.setText(DialogMessages.PageSetupDialog_Landscape);
            landscapeRadio
                    .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            portraitRadio = new Button(composite, SWT.RADIO);
            portraitRadio.setData(1);
            portraitRadio.setText(DialogMessages.PageSetupDialog_Portrait);
            portraitRadio
                    .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            // Only portraitRadio is hooked; the handler reads landscapeRadio's state, so switching
            // either way is seen through this radio's selection or deselection event.
            hookWidget(portraitRadio, SWT.Selection);
        }

        /**
         * Pages row: horizontal and vertical spinners in two columns, with the lock check box
         * spanning both below them.
         */
        private void createPagesSection(Composite parent) {
            Label label = new Label(parent, SWT.NONE);
            GridData gridData = new GridData(SWT.RIGHT, SWT.TOP, false, false);
            gridData.verticalIndent = 3;
            label.setLayoutData(gridData);
            label.setFont(FontUtils.getBold(label.getFont()));
            label.setText(Messages.ExportWizard_Pages);

            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            layout.horizontalSpacing = 10;
            layout.verticalSpacing = 15;
            composite.setLayout(layout);
            composite.setLayoutData(
                    new GridData(SWT.LEFT, SWT.TOP, false, false));

            widthPages = createChangePageSection(composite,
                    Messages.ExportWizard_Horizontal);
            heightPages = createChangePageSection(composite,
                    Messages.ExportWizard_Vertical);
            pageLockCheck = new Button(composite, SWT.CHECK);
            pageLockCheck.setText(Messages.ExportWizard_OptimalPagingEffect);
            GridData layoutData = new GridData(SWT.LEFT, SWT.FILL, false,
                    false);
            layoutData.horizontalSpan = 2;
            pageLockCheck.setLayoutData(layoutData);
            hookWidget(pageLockCheck, SWT.Selection);

            // On Linux the spinners stack in a single column; the change applies at the
            // composite's next layout pass.
            boolean isLinux = Util.isLinux();
            if (isLinux) {
                layout.numColumns = 1;
                layoutData.horizontalSpan = 1;
            }
        }

        /**
         * The inherited file controls span both columns, indented 30 px below the settings.
         */
        private void createFileGroup(Composite parent) {
            Control fileGroup = createFileControls(parent);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true,
                    false);
            layoutData.horizontalSpan = 2;
            layoutData.verticalIndent = 30;
            fileGroup.setLayoutData(layoutData);
        }

        /**
         * With nothing saved the selection is A4; a saved name that is not a PageSize constant
         * makes valueOf throw IllegalArgumentException.
         */
        private int getPageSizeSelection() {
            String sizeStr = getDialogSettings().get(SETTING_PAGE_SIZE);
            PageSize selection = sizeStr == null ? PageSize.A4
                    : PageSize.valueOf(sizeStr);
            return find(PageSize.values(), selection);
        }

        /**
         * One description per PageSize in enum order, matching the indices used in
         * handleWidgetEvent.
         */
        private String[] getPageSizeDescriptions() {
            PageSize[] sizes = PageSize.values();
            String[] descriptions = new String[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                descriptions[i] = getPageSizeDescription(sizes[i]);
            }
            return descriptions;
        }

        /**
         * Converts the size from dots at 72 DPI to millimetres and rounds each side up to 0.1 mm;
         * 100 dots is 35.2777 mm, and ceil(352.777) / 10 shows as 35.3.
         */
        private String getPageSizeDescription(PageSize pageSize) {
            PrecisionPoint s = UnitConvertor.dots2mm(
                    new Point(pageSize.getWidth(), pageSize.getHeight()),
                    PAGE_DPI);
            return String.format("%s (%.1f mm x %.1f mm)", pageSize.getName(), //$NON-NLS-1$
                    Math.ceil(s.x * 10) / 10, Math.ceil(s.y * 10) / 10);
        }

        /**
         * Takes the earliest start and the latest end over the root topic's tasks; either one
         * falls back to the timeline origin date when the topic yields no date.
         */
        private void initTimeRange() {
            ITopic rootTopic = getCentralTopic();
            Date earliestDate = TaskInfoUtils.getEarliestStartDate(rootTopic);
            if (earliestDate == null)
                earliestDate = ganttViewer.getEditDomain().getTimelineModel().getOriginDate().getTime();
            // Each bound is a new Calendar in the default time zone and locale.
            minTime = Calendar.getInstance();
            minTime.setTime(earliestDate);

            Date latestDate = TaskInfoUtils.getLatestEndDate(rootTopic);
            if (latestDate == null)
                latestDate = ganttViewer.getEditDomain().getTimelineModel().getOriginDate().getTime();
            maxTime = Calendar.getInstance();
            maxTime.setTime(latestDate);
        }

        @SuppressWarnings("restriction")
        private ITopic getCentralTopic() {
            return (ITopic) ganttViewer.getInput();
        }

        /**
         * The "tasks between" radio is placed above the row holding the two date pickers.
         */
        private void createTaskBetweenOption(Composite parent) {
            tasksBetweenRadio = new Button(parent, SWT.RADIO);
            tasksBetweenRadio.setText(Messages.ExportWizard_TasksBetween);
            tasksBetweenRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                    false, false));
            createChangeDateSection(parent);
        }

        /**
         * Start picker, the "and" label and the end picker in three columns; on Linux two columns
         * are used, so the end picker wraps to the next row.
         */
        private void createChangeDateSection(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(3, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            composite.setLayout(layout);
            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gridData.horizontalIndent = 5;
            composite.setLayoutData(gridData);

            boolean isLinux = Util.isLinux();
            if (isLinux)
                layout.numColumns = 2;

            startDatePicker = createDatePicker(composite);
            GridData gridData2 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            startDatePicker.getControl().setLayoutData(gridData2);
            // Both initial selections are set before the two listeners further down are added, so
            // those listeners do not see them.
            startDatePicker.setSelection(
                    new StructuredSelection(new DateInfo(minTime, false)));

            Label label = new Label(composite, SWT.NONE);
            label.setLayoutData(
                    new GridData(SWT.LEFT, SWT.CENTER, false, false));
            label.setText(Messages.ExportWizard_and);

            endDatePicker = createDatePicker(composite);
            GridData gridData3 = new GridData(SWT.LEFT, SWT.CENTER, true, false);
            endDatePicker.getControl().setLayoutData(gridData3);
            endDatePicker.setSelection(
                    new StructuredSelection(new DateInfo(maxTime, false)));

            // After the range check, the handler stores the new start in milliseconds and
            // invalidates the cached images. It then raises the end picker's minimum to the new
            // start, updates locked page counts and schedules a delayed preview.
            startDatePicker.addSelectionChangedListener(
                    new ISelectionChangedListener() {

                        @Override
                        public void selectionChanged(SelectionChangedEvent event) {
                            Calendar selectedTime = startDatePicker
                                    .getSelectedDate();
                            // These locals shadow the page fields; the bounds checked are the
                            // picker's current ones, which the other picker's listener may have
                            // narrowed.
                            Calendar minTime = startDatePicker.getMinTime();
                            Calendar maxTime = startDatePicker.getMaxTime();
                            // out-of-range values are handled by the picker's own listener
                            if (selectedTime.before(minTime)
                                    || selectedTime.after(maxTime))
                                return;

                            getDialogSettings().put(SETTING_START_TIME, startDatePicker
                                    .getSelectedDate().getTimeInMillis());
                            if (previewImageCreator != null) {
                                previewImageCreator.setHeaderImageValid(false);
                                previewImageCreator.setContentImageValid(false);
                            }
                            // Keeps the end at or after the start, since the end picker's own
                            // listener rejects any date before its minimum.
                            endDatePicker.setMinTime(startDatePicker.getSelectedDate());
                            // The timeline width depends on the span, so a locked page count has
                            // to be derived again.
                            refreshWidthHeightPages();
                            generatePreview(true);
                        }
                    });

            // Mirrors the start listener: stores the end time and lowers the start picker's
            // maximum to the new end.
            endDatePicker.addSelectionChangedListener(
                    new ISelectionChangedListener() {
                        @Override
                        public void selectionChanged(SelectionChangedEvent event) {
                            Calendar selectedTime = endDatePicker
                                    .getSelectedDate();
                            Calendar minTime = endDatePicker.getMinTime();
                            Calendar maxTime = endDatePicker.getMaxTime();
                            // out-of-range values are handled by the picker's own listener
                            if (selectedTime.before(minTime)
                                    || selectedTime.after(maxTime))
                                return;

                            getDialogSettings().put(SETTING_END_TIME, endDatePicker
                                    .getSelectedDate().getTimeInMillis());
                            if (previewImageCreator != null) {
                                previewImageCreator.setHeaderImageValid(false);
                                previewImageCreator.setContentImageValid(false);
                            }
                            // Keeps the start at or before the end for the same reason.
                            startDatePicker.setMaxTime(endDatePicker.getSelectedDate());
                            refreshWidthHeightPages();
                            generatePreview(true);
                        }
                    });
        }

        /**
         * Creates a picker bounded by the page's minTime and maxTime. Its own listener reverts any
         * out-of-range choice to the bound that was crossed and shows a notice. Both are posted
         * with asyncExec, after the current selection event finishes.
         */
        private DateInfoPickerViewer2 createDatePicker(Composite parent) {
            final DateInfoPickerViewer2 datePicker = new DateInfoPickerViewer2(
                    parent);
            datePicker.setMinTime(minTime);
            datePicker.setMaxTime(maxTime);
            datePicker.addSelectionChangedListener(
                    new ISelectionChangedListener() {

                        public void selectionChanged(SelectionChangedEvent event) {
                            final Calendar selectedTime = datePicker
                                    .getSelectedDate();
                            // Bounds are read from the picker at event time, so later setMinTime
                            // and setMaxTime calls from the other picker take effect.
                            final Calendar minTime = datePicker.getMinTime();
                            final Calendar maxTime = datePicker.getMaxTime();
                            if (selectedTime.before(minTime)) {
                                Display.getCurrent().asyncExec(new Runnable() {

                                    public void run() {
                                        MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                                                Messages.ExportWizard_InvalidValue_text,
                                                Messages.ExportWizard_InvalidSmall_message);
                                        // Resetting to the minimum fires the selection listeners
                                        // again, this time with an in-range date.
                                        datePicker.setSelection(new StructuredSelection(new DateInfo(minTime,
                                                        false)));
                                    }
                                });
                            } else if (selectedTime.after(maxTime)) {
                                Display.getCurrent().asyncExec(new Runnable() {

                                    public void run() {
                                        MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.ExportWizard_InvalidValue_text,
                                                Messages.ExportWizard_InvalidBig_message);
                                        datePicker.setSelection(new StructuredSelection(new DateInfo(maxTime,
                                                        false)));
                                    }
                                });

                            }
                        }
                    });

            return datePicker;
        }

        /**
         * Returns a labelled spinner that starts at 1, steps by 1 and pages by 2; Modify is
         * hooked, so typed values are handled as well as arrow clicks.
         */
        private Spinner createChangePageSection(Composite parent, String text) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayoutData(
                    new GridData(SWT.LEFT, SWT.FILL, false, true));
            GridLayout layout = new GridLayout(2, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            composite.setLayout(layout);
            Label label = new Label(composite, SWT.NONE);
            label.setLayoutData(
                    new GridData(SWT.CENTER, SWT.CENTER, false, false));
            label.setText(text);

            Spinner spinner = new Spinner(composite, SWT.BORDER);
            spinner.setDigits(0);
            spinner.setMinimum(1);
            spinner.setMaximum(100);
            spinner.setSelection(1);
            spinner.setIncrement(1);
            spinner.setPageIncrement(2);
            GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            spinner.setLayoutData(gridData);
            // Modify events go to handleWidgetEvent, where widthPages and heightPages each have
            // their own branch.
            hookWidget(spinner, SWT.Modify);
            return spinner;
        }

        /**
         * The preview is laid out from the top left, indented 10 px, with an 8-point title font
         * and no border.
         */
        private void createPreviewControl(Composite parent) {
            viewer = new MultipageImagePreviewViewer(true);
            viewer.createControl(parent);
            GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
            layoutData.verticalIndent = 10;
            viewer.getControl().setLayoutData(layoutData);
            viewer.getControl().setFont(FontUtils.getNewHeight(
                    JFaceResources.DEFAULT_FONT, 8));
            viewer.setBorderVisible(false);
        }

        /**
         * Shows the Generating state, cancels the pending job, creates a new job for the current
         * display and schedules it, either at once or after PREVIEW_DELAY. Must be called on the
         * UI thread, as Display.getCurrent returns null elsewhere.
         */
        private void generatePreview(boolean hasDelay) {
            if (viewer != null && !viewer.getControl().isDisposed()) {
                updateViewer(null, PreviewState.Generating, false, null);
                viewer.setFeedbackVisible(false);
            }
            // Cancelling first ensures that, after a burst of changes, only the last job is still
            // waiting.
            disposePreview();
            Display display = Display.getCurrent();
            generatePreviewJob = new GeneratePreviewJob(display);
            // The dirty flag is cleared after the new job exists, so that job cancels itself only
            // if settings change again before it runs.
            if (getDialogSettings() instanceof DialogSettingsDecorator) {
                ((DialogSettingsDecorator) getDialogSettings())
                        .setDirty(false);
            }
            if (hasDelay) {
                generatePreviewJob.schedule(PREVIEW_DELAY);
            } else {
                generatePreviewJob.schedule();
            }

        }

        /**
         * Dispatches on the source widget; events from other widgets go to the superclass.
         */
        @Override
        protected void handleWidgetEvent(Event event) {
            if (event.widget == pageSizeCombo) {
                // The combo index is also the PageSize ordinal, because the items were built from
                // PageSize.values().
                PageSize size = PageSize.values()[pageSizeCombo
                        .getSelectionIndex()];
                setProperty(SETTING_PAGE_SIZE, size.toString());

            } else if (event.widget == allTasksRadio
                    || event.widget == tasksBetweenRadio) {
                // Stores true when "tasks between" is selected, which updateTimeRange then reads.
                setProperty(SETTING_TIME_RANGE, tasksBetweenRadio.getSelection());

            } else if (event.widget == landscapeRadio
                    || event.widget == portraitRadio) {
                // Stored without setProperty so that refreshWidthHeightPages sees the new page
                // client area before update redraws and schedules the preview.
                getDialogSettings().put(SETTING_ORIENTATION,
                        landscapeRadio.getSelection()
                                ? Orientation.Landscape.name()
                                : Orientation.Portrait.name());
                refreshWidthHeightPages();
                update(SETTING_ORIENTATION);

            } else if (event.widget == widthPages) {
                // Width spinner changed: when locked, the width drives the pair, the height is
                // derived and set under the refresh flag, and the width is stored with an update;
                // when unlocked, the width is only stored with an update.
                boolean locked = getBoolean(SETTING_ASPECT_RATIO_LOCKED);
                if (!isRefreshingPages) {
                    if (locked) {
                        isRefreshingPages = true;
                        // A false fill-height flag records that the width drives the locked pair
                        // in later refreshes.
                        getDialogSettings().put(SETTING_FILL_HEIGHT, false);
                        int heightPageNumber = getHeightPageByWidth(
                                widthPages.getSelection());
                        heightPages.setSelection(heightPageNumber);
                        setProperty(SETTING_WIDTH_PAGES, widthPages.getSelection());
                        isRefreshingPages = false;
                    } else {
                        getDialogSettings().put(SETTING_FILL_HEIGHT, false);
                        setProperty(SETTING_WIDTH_PAGES, widthPages.getSelection());
                    }
                } else {
                    // This Modify comes from the program setting the spinner, so the value is only
                    // stored, with no update and no extra preview.
                    getDialogSettings().put(SETTING_WIDTH_PAGES,
                            widthPages.getSelection());
                }

            } else if (event.widget == heightPages) {
                // Height spinner changed: mirrors the width branch, with the height driving and
                // the width derived.
                boolean locked = getBoolean(SETTING_ASPECT_RATIO_LOCKED);
                if (!isRefreshingPages) {
                    if (locked) {
                        isRefreshingPages = true;
                        // A true fill-height flag records that the height now drives the pair.
                        getDialogSettings().put(SETTING_FILL_HEIGHT, true);
                        widthPages.setSelection(
                                getWidthPageByHeight(heightPages.getSelection()));
                        setProperty(SETTING_HEIGHT_PAGES, heightPages.getSelection());
                        isRefreshingPages = false;
                    } else {
                        getDialogSettings().put(SETTING_FILL_HEIGHT, true);
                        setProperty(SETTING_HEIGHT_PAGES, heightPages.getSelection());
                    }
                } else {
                    getDialogSettings().put(SETTING_HEIGHT_PAGES,
                            heightPages.getSelection());
                }

            } else if (event.widget == pageLockCheck) {
                // The lock is stored first so that refreshWidthHeightPages sees it, then update
                // syncs the check box and schedules a preview.
                boolean locked = pageLockCheck.getSelection();
                getDialogSettings().put(SETTING_ASPECT_RATIO_LOCKED, locked);
                refreshWidthHeightPages();
                update(SETTING_ASPECT_RATIO_LOCKED);
            } else {
                super.handleWidgetEvent(event);
            }
        }

        /**
         * Only when locked: sets the dependent spinner from the driving one chosen by the
         * fill-height flag, with isRefreshingPages raised so the resulting Modify event only
         * stores the value.
         */
        private void refreshWidthHeightPages() {
            boolean locked = getBoolean(SETTING_ASPECT_RATIO_LOCKED);
            if (locked) {
                boolean fillWidth = !getDialogSettings()
                        .getBoolean(SETTING_FILL_HEIGHT);
                isRefreshingPages = true;

                if (fillWidth) {
                    heightPages.setSelection(
                            getHeightPageByWidth(widthPages.getSelection()));
                } else {
                    widthPages.setSelection(
                            getWidthPageByHeight(heightPages.getSelection()));
                }
                isRefreshingPages = false;
            }
        }

        /**
         * A null key means a full refresh from the settings, used by createControl; a named key
         * refreshes only what that setting affects. Nested calls return at once while updating is
         * set.
         */
        private void update(String key) {
            if (updating)
                return;

            // A fill-height key never updates controls or the preview.
            if (key == SETTING_FILL_HEIGHT)
                return;
            // Each flag is true for a full refresh or for its own key; a key outside this list
            // changes nothing and schedules no preview.
            boolean pageSizeChanged = key == null
                    || SETTING_PAGE_SIZE.equals(key);
            boolean timeRangeRadioChanged = key == null
                    || SETTING_TIME_RANGE.equals(key);
            boolean orientationChanged = key == null
                    || SETTING_ORIENTATION.equals(key);
            boolean widthPagesChanged = key == null
                    || SETTING_WIDTH_PAGES.equals(key);
            boolean heightPagesChanged = key == null
                    || SETTING_HEIGHT_PAGES.equals(key);
            boolean buttonLockChanged = key == null
                    || SETTING_ASPECT_RATIO_LOCKED.equals(key);

            updating = true;
            if (timeRangeRadioChanged) {
                updateTimeRange();
            }

            // An orientation change also swaps the preview background between landscape and
            // portrait.
            if (orientationChanged) {
                updateOrientation();
                updateBackgroundImage();
            }

            if (buttonLockChanged) {
                boolean isButtonLocked = getBoolean(SETTING_ASPECT_RATIO_LOCKED);
                pageLockCheck.setSelection(isButtonLocked);
            }

            // Only a full refresh loads both spinners from the settings and sets their maxima.
            if (key == null) {
                initWidthHeightPages();
            }

            // The first full refresh previews at once; single-setting changes wait PREVIEW_DELAY
            // so that quick edits share one rebuild.
            if (key == null) {
                generatePreview(false);
            } else if (pageSizeChanged || timeRangeRadioChanged
                    || orientationChanged || widthPagesChanged
                    || heightPagesChanged || buttonLockChanged) {
                generatePreview(true);
            }

            updating = false;
        }

        /**
         * Landscape when nothing is stored; the preferred preview size swaps width and height
         * between the two orientations, and the preview ratio is reset after the swap.
         */
        private void updateBackgroundImage() {
            String orientation = getString(SETTING_ORIENTATION,
                    Orientation.Landscape.name());
            boolean landscape = Orientation.Landscape.name()
                    .equals(orientation);
            int prefWidth = landscape ? 289 : 204;
            int prefHeight = landscape ? 204 : 289;

            viewer.updateBackgroundImageComposite(true, landscape);
            viewer.updateBackgroundImage();
            viewer.setPrefSize(new org.eclipse.swt.graphics.Point(prefWidth,
                    prefHeight));
            viewer.initPreviewImageRatio();
        }

        /**
         * With all tasks, the full task range is stored and the pickers are disabled; with tasks
         * between, the pickers' dates are stored and the pickers are enabled. The cached images
         * are then invalidated and locked page counts derived again, because the source width
         * depends on the span.
         */
        private void updateTimeRange() {
            boolean tasksBetween = getBoolean(SETTING_TIME_RANGE);
            allTasksRadio.setSelection(!tasksBetween);
            tasksBetweenRadio.setSelection(tasksBetween);

            if (!tasksBetween) {
                getDialogSettings().put(SETTING_START_TIME, minTime.getTimeInMillis());
                getDialogSettings().put(SETTING_END_TIME, maxTime.getTimeInMillis());
                startDatePicker.setEnabled(false);
                endDatePicker.setEnabled(false);
            } else {
                getDialogSettings().put(SETTING_START_TIME,
                        startDatePicker.getSelectedDate().getTimeInMillis());
                getDialogSettings().put(SETTING_END_TIME,
                        endDatePicker.getSelectedDate().getTimeInMillis());
                startDatePicker.setEnabled(true);
                endDatePicker.setEnabled(true);
            }
            if (previewImageCreator != null) {
                previewImageCreator.setHeaderImageValid(false);
                previewImageCreator.setContentImageValid(false);
            }
            refreshWidthHeightPages();
        }

        /**
         * Landscape when nothing is stored; the radios are set directly and this needs no event.
         */
        private void updateOrientation() {
            String orientation = getString(SETTING_ORIENTATION,
                    Orientation.Landscape.name());
            boolean landscape = Orientation.Landscape.name()
                    .equals(orientation);

            landscapeRadio.setSelection(landscape);
            portraitRadio.setSelection(!landscape);
        }

        /**
         * Missing counts default to 1. When locked, only the driving spinner is loaded; when
         * unlocked, both are loaded. The maxima come from the chart size at the current settings.
         */
        private void initWidthHeightPages() {
            boolean locked = getBoolean(SETTING_ASPECT_RATIO_LOCKED);
            boolean fillWidth = !getBoolean(SETTING_FILL_HEIGHT);
            int widthPageNumber = getInteger(SETTING_WIDTH_PAGES, 1);
            int heightPageNumber = getInteger(SETTING_HEIGHT_PAGES, 1);

            if (locked) {
                if (fillWidth) {
                    widthPages.setSelection(widthPageNumber);
                } else {
                    heightPages.setSelection(heightPageNumber);
                }
            } else {
                widthPages.setSelection(widthPageNumber);
                heightPages.setSelection(heightPageNumber);
            }
            widthPages.setMaximum(getMaxWidthPages());
            heightPages.setMaximum(getMaxHeightPages());
        }

        /**
         * Stores the value before update so that update and the preview read the new value; the
         * boolean and String overloads below work the same way.
         */
        private void setProperty(String key, int value) {
            getDialogSettings().put(key, value);
            update(key);
        }

        private void setProperty(String key, boolean value) {
            getDialogSettings().put(key, value);
            update(key);
        }

        private void setProperty(String key, String value) {
            getDialogSettings().put(key, value);
            update(key);
        }

        /**
         * When getInt throws NumberFormatException, as JFace settings do for a missing or
         * non-numeric value, the default is returned.
         */
        private int getInteger(String key, int defaultValue) {
            try {
                return getDialogSettings().getInt(key);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /**
         * There is no default argument: a missing key reads as false in JFace dialog settings.
         */
        private boolean getBoolean(String key) {
            return getDialogSettings().getBoolean(key);
        }

        /**
         * The default is returned only when no value is stored for the key.
         */
        private String getString(String key, String defaultValue) {
            String value = getDialogSettings().get(key);
            return value != null ? value : defaultValue;
        }

        /**
         * Always records the state; the viewer is changed only while its control is alive. The
         * image is positioned at origin only when both are given, and the title, placement and
         * color all come from the state. Must run on the UI thread.
         */
        private void updateViewer(Image image, PreviewState state,
                boolean largeImage, Point origin) {
            previewState = state;
            if (viewer != null && !viewer.getControl().isDisposed()) {
                if (image != null && origin != null)
                    viewer.setImage(image, origin.x, origin.y);
                else
                    viewer.setImage(image);

                viewer.setTitle(
                        state.getTitle((Image) image, largeImage));
                viewer.setTitlePlacement(state.getTitlePlacement());
                state.setColor(viewer.getControl());
                viewer.initPreviewImageRatio();
            }
        }

        /**
         * Gets or creates the image creator and sets page borders from getImageBorderBounds. It
         * releases the creator's previous resources, then hands the viewer the whole image and one
         * image per page.
         */
        private void createPreviewImage() {
            previewImageCreator = getPreviewImageCreator(
                    Display.getCurrent());
            viewer.setImageBorderBounds(getImageBorderBounds());
            previewImageCreator.releaseResource();
            final Image previewImage = previewImageCreator
                    .createPrintPreviewDetailedImage();

            viewer.setWholeImage(previewImage);
            final Image[] images = previewImageCreator.getSingleImages();
            viewer.setSingleImages(images);
        }

        /**
         * Created once and reused, so the validity flags set by the date listeners apply to this
         * same creator.
         */
        private PreviewImageCreator getPreviewImageCreator(Display display) {
            if (previewImageCreator == null) {
                previewImageCreator = createPreviewImageCreator(display);
            }
            return previewImageCreator;
        }

        private PreviewImageCreator createPreviewImageCreator(Display display) {
            final IDialogSettings settings = getDialogSettings();
            PreviewImageCreator creator = new PreviewImageCreator(display,
                    ganttViewer, settings);
            return creator;
        }

        /**
         * Calls updateViewer directly on the UI thread and posts it with asyncExec from any other
         * thread.
         */
        private void asyncUpdateViewer(final Display display, final Image image,
                final PreviewState state, final boolean largeImage,
                final Point origin) {
            if (Thread.currentThread() != display.getThread()) {
                display.asyncExec(new Runnable() {
                    public void run() {
                        updateViewer(image, state, largeImage, origin);
                    }
                });
            } else {
                updateViewer(image, state, largeImage, origin);
            }
        }

        /**
         * Disposes the image in the viewer and the image creator, then cancels any pending preview
         * job; viewer is nulled so later updateViewer calls skip it.
         */
        @Override
        public void dispose() {
            super.dispose();
            if (viewer != null && viewer.getImage() != null)
                viewer.getImage().dispose();
            viewer = null;
            if (previewImageCreator != null) {
                previewImageCreator.dispose();
                previewImageCreator = null;
            }
            disposePreview();
        }

        private void disposePreview() {
            cancel();
        }

        /**
         * Cancels the pending job and forgets it; a job posted earlier then sees a different field
         * value and leaves it alone.
         */
        private void cancel() {
            if (generatePreviewJob != null) {
                generatePreviewJob.cancel();
                generatePreviewJob = null;
            }
        }

        private PreviewState getPreviewState() {
            return previewState;
        }

        /**
         * The PDF filter is put first, ahead of the filters the superclass adds.
         */
        @Override
        protected void setDialogFilters(FileDialog dialog,
                List<String> filterNames, List<String> filterExtensions) {
            filterNames.add(0, "PDF (*.pdf)"); //$NON-NLS-1$
            filterExtensions.add(0, "*.pdf"); //$NON-NLS-1$
            super.setDialogFilters(dialog, filterNames, filterExtensions);
        }

        /**
         * Upper limit for horizontal pages. Source width is the visible tree width, plus the
         * selected span in timeline pixels plus 100 when the span is not empty. maxRatio is the
         * largest scale at which the header plus one row fills a page height. For example, a page
         * area of 800 by 500 and header plus row of 50 give 10, so a 2000 px source allows 10 *
         * 2000 / 800 = 25 pages.
         */
        private int getMaxWidthPages() {
            TaskTreeHeaderViewer headerViewer = ganttViewer
                    .getTaskTreeHeaderViewer();
            RangeModel rangeModel = headerViewer.getViewport()
                    .getHorizontalRangeModel();
            // Value plus extent is the right edge of the visible horizontal range in the tree
            // header.
            int value = rangeModel.getValue() + rangeModel.getExtent();
            int leftWidth = ExportConstants.round(value,
                    ganttViewer.getWidthsSupport());

            TimelineModel timelineModel = ganttViewer.getEditDomain()
                    .getTimelineModel();
            long startTime = getDialogSettings().getLong(SETTING_START_TIME);
            long endTime = getDialogSettings().getLong(SETTING_END_TIME);
            int rightWidth = 0;
            // With equal start and end times the timeline contributes no width at all, not even
            // the 100 px.
            if (startTime != endTime) {
                rightWidth = timelineModel
                        .getPixelsFromMillis(endTime - startTime)
                        + 100;
            }
            int sourceWidth = leftWidth + rightWidth;

            Rectangle pageClientArea = getPageClientArea();
            int usefulPerPageWidth = pageClientArea.width;
            int usefulPerPageHeight = pageClientArea.height;

            double maxRatio = (double) usefulPerPageHeight
                    / (ExportConstants.HEADER_HEIGHT
                            + ExportConstants.ITEM_HEIGHT);
            int maxWidthPages = (int) (maxRatio * sourceWidth
                    / usefulPerPageWidth);
            return maxWidthPages;
        }

        /**
         * At most one page per row: content height divided by row height, truncated, so 610 px of
         * rows at 20 px gives 30.
         */
        private int getMaxHeightPages() {
            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            int contentHeight = ((FreeformLayer) taskTreeViewer
                    .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
            int maxHeightPages = contentHeight / ExportConstants.ITEM_HEIGHT;
            return maxHeightPages;
        }

        /**
         * Height pages needed when the chart is scaled to fill the given number of page widths.
         * Each page repeats the header and holds only whole rows, so the count is content height
         * divided by whole rows per page, rounded up.
         */
        private int getHeightPageByWidth(int widthPages) {
            TaskTreeHeaderViewer headerViewer = ganttViewer
                    .getTaskTreeHeaderViewer();
            RangeModel rangeModel = headerViewer.getViewport()
                    .getHorizontalRangeModel();
            int value = rangeModel.getValue() + rangeModel.getExtent();
            int leftWidth = ExportConstants.round(value,
                    ganttViewer.getWidthsSupport());
            // Height of the header as currently drawn on screen, repeated on every page.
            int headerHeight = headerViewer.getCanvas().getSize().y;

            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            int contentHeight = ((FreeformLayer) taskTreeViewer
                    .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
            TimelineModel timelineModel = ganttViewer.getEditDomain()
                    .getTimelineModel();

            long startTime = getDialogSettings().getLong(SETTING_START_TIME);
            long endTime = getDialogSettings().getLong(SETTING_END_TIME);
            int rightWidth = 0;
            if (startTime != endTime) {
                rightWidth = timelineModel
                        .getPixelsFromMillis(endTime - startTime)
                        + 100;
            }
            int sourceWidth = leftWidth + rightWidth;

            Rectangle pageClientArea = getPageClientArea();
            int usefulPerPageWidth = pageClientArea.width;
            int usefulPerPageHeight = pageClientArea.height;
            // Scale from chart pixels to page units; for example a page area 800 wide, 2 width
            // pages and a 3200 px source give 0.5.
            double ratio = (double) usefulPerPageWidth * widthPages
                    / sourceWidth;
            // Chart height one page holds at that scale: 500 / 0.5 = 1000 for a page area 500
            // high.
            int heightByRatio = (int) (usefulPerPageHeight / ratio);
            // Whole rows below the header, rounded down; with a 40 px header and 20 px rows, (1000
            // - 40) / 20 = 48.
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            int usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            // Ceiling division of content height by the rows per page: 2000 px over 960 gives 2
            // with remainder 80, so 3 pages.
            int heightPages = contentHeight
                    / (usefulPerPageHeightByRatio - headerHeight);
            heightPages = contentHeight % (usefulPerPageHeightByRatio
                    - headerHeight) == 0 ? heightPages : heightPages + 1;
            return heightPages;
        }

        /**
         * Width pages implied by a height page count: the scale fits the content plus one header
         * per page into the given pages. Rows per page are rounded up, the scale is recomputed
         * from the whole rows, and the source width is divided by one page's width in chart
         * pixels, rounded up.
         */
        private int getWidthPageByHeight(int heightPages) {
            TaskTreeHeaderViewer headerViewer = ganttViewer
                    .getTaskTreeHeaderViewer();
            RangeModel rangeModel = headerViewer.getViewport()
                    .getHorizontalRangeModel();
            int value = rangeModel.getValue() + rangeModel.getExtent();
            int leftWidth = ExportConstants.round(value,
                    ganttViewer.getWidthsSupport());
            int headerHeight = headerViewer.getCanvas().getSize().y;

            TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
            int contentHeight = ((FreeformLayer) taskTreeViewer
                    .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
            TimelineModel timelineModel = ganttViewer.getEditDomain()
                    .getTimelineModel();

            long startTime = getDialogSettings().getLong(SETTING_START_TIME);
            long endTime = getDialogSettings().getLong(SETTING_END_TIME);
            int rightWidth = 0;
            if (startTime != endTime) {
                rightWidth = timelineModel
                        .getPixelsFromMillis(endTime - startTime)
                        + 100;
            }
            int sourceWidth = leftWidth + rightWidth;

            Rectangle pageClientArea = getPageClientArea();
            int usefulPerPageWidth = pageClientArea.width;
            int usefulPerPageHeight = pageClientArea.height;
            // For example, a page area 500 high, 2 pages, 920 px content and a 40 px header give
            // 1000 / (920 + 80) = 1.0.
            double ratio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);
            int heightByRatio = (int) (usefulPerPageHeight / ratio);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            // Rows are rounded up here, unlike in getHeightPageByWidth: (500 - 40) / 20 is exactly
            // 23, so it stays 23.
            lines = (heightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0 ? lines : lines + 1;
            int usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;

            // Scale recomputed from the whole-row page height, 500 / 500 = 1.0 in the example.
            ratio = (double) usefulPerPageHeight / usefulPerPageHeightByRatio;
            int widthPages = sourceWidth
                    / (int) (usefulPerPageWidth / ratio);
            // Ceiling division: a 2000 px source over pages 800 px wide gives 2 with remainder
            // 400, so 3 pages.
            widthPages = sourceWidth % ((int) (usefulPerPageWidth / ratio)) == 0
                    ? widthPages : widthPages + 1;
            return widthPages;
        }

        /**
         * Page size for the stored size and orientation minus the small margins, with its origin
         * at the left and top margins.
         */
        private Rectangle getPageClientArea() {
            String orientation = getDialogSettings()
                    .get(SETTING_ORIENTATION);
            Dimension size = PDFMapConstants
                    .getSize(getDialogSettings().get(SETTING_PAGE_SIZE), orientation);
            Insets margins = PDFMapConstants.getMargins(
                    PageMargins.Small.name(),
                    orientation);
            Rectangle pageClientArea = new Rectangle(margins.left, margins.top,
                    size.width - (margins.left + margins.right),
                    size.height - (margins.top + margins.bottom));
            return pageClientArea;
        }

    }

    /**
     * Rectangle that one PDF page's printable area covers in chart pixels, used by the preview to
     * draw page borders. Width and margins are page units divided by the scale; height is the
     * header plus whole rows.
     */
    private Rectangle getImageBorderBounds() {
        TaskTreeHeaderViewer headerViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel rangeModel = headerViewer.getViewport()
                .getHorizontalRangeModel();
        int value = rangeModel.getValue() + rangeModel.getExtent();
        int leftWidth = ExportConstants.round(value,
                ganttViewer.getWidthsSupport());
        int headerHeight = headerViewer.getCanvas().getSize().y;

        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        int contentHeight = ((FreeformLayer) taskTreeViewer
                .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();

        long startTime = settings.getLong(SETTING_START_TIME);
        long endTime = settings.getLong(SETTING_END_TIME);
        int rightWidth = 0;
        if (startTime != endTime) {
            rightWidth = timelineModel
                    .getPixelsFromMillis(endTime - startTime)
                    + 100;
        }

        int sourceWidth = leftWidth + rightWidth;

        // Orientation is read straight from the settings field; the margins and size lookups below
        // both use it.
        String pageOrientation = settings.get(SETTING_ORIENTATION);
        Insets margins = PDFMapConstants.getMargins(
                PageMargins.Small.name(),
                pageOrientation);
        int leftMarginPixel = margins.left;
        int rightMarginPixel = margins.right;
        int topMarginPixel = margins.top;
        int bottomMarginPixel = margins.bottom;
        // The chosen PDF page in its orientation, as the preview and the export lay it out.
        Dimension size = PDFMapConstants.getSize(settings.get(SETTING_PAGE_SIZE),
                pageOrientation);
        int usefulPerPageWidth = size.width - leftMarginPixel
                - rightMarginPixel;
        int usefulPerPageHeight = size.height - topMarginPixel
                - bottomMarginPixel;

        // Missing counts default to 1 through the wizard's own getInteger.
        int widthPages = getInteger(SETTING_WIDTH_PAGES, 1);
        int heightPages = getInteger(SETTING_HEIGHT_PAGES, 1);

        boolean isAspectRatio = settings.getBoolean(SETTING_ASPECT_RATIO_LOCKED);
        boolean fullWidth = !settings.getBoolean(SETTING_FILL_HEIGHT);

        // When unlocked, the fill-width scale and the row-rounded fill-height scale are compared,
        // and fullWidth picks the smaller one so the chart stays within both requested counts; for
        // example 0.5 against 0.8 picks fill-width at 0.5.
        if (!isAspectRatio) {
            double fillWidthratio = (double) usefulPerPageWidth * widthPages
                    / sourceWidth;
            double fillHeightRatio = (double) usefulPerPageHeight * heightPages
                    / (contentHeight + heightPages * headerHeight);

            int heightByRatio = (int) (usefulPerPageHeight / fillHeightRatio);
            int lines = (heightByRatio - headerHeight)
                    / ExportConstants.ITEM_HEIGHT;
            lines = (heightByRatio - headerHeight)
                    % ExportConstants.ITEM_HEIGHT == 0 ? lines : lines + 1;
            int usefulPerPageHeightByRatio = headerHeight
                    + lines * ExportConstants.ITEM_HEIGHT;
            fillHeightRatio = (double) usefulPerPageHeight
                    / usefulPerPageHeightByRatio;
            fullWidth = fillWidthratio <= fillHeightRatio;
        }

        int usefulWidthPages = widthPages;
        int usefulHeightPages = heightPages;

        double ratio;
        int heightByRatio;
        int lines;
        int usefulPerPageHeightByRatio;
        // Fill-width rounds rows down at the width-driven scale; fill-height rounds rows up and
        // then recomputes the scale from the whole rows, as in getWidthPageByHeight.
        if (fullWidth) {
            ratio = (double) usefulPerPageWidth * widthPages / sourceWidth;
            heightByRatio = (int) (usefulPerPageHeight / ratio);
            lines = (heightByRatio - headerHeight) / ExportConstants.ITEM_HEIGHT;
            usefulPerPageHeightByRatio = headerHeight + lines * ExportConstants.ITEM_HEIGHT;

            usefulHeightPages = contentHeight / (usefulPerPageHeightByRatio - headerHeight);
            usefulHeightPages = contentHeight % (usefulPerPageHeightByRatio - headerHeight) == 0 ? usefulHeightPages : usefulHeightPages + 1;
        } else {
            ratio = (double) usefulPerPageHeight * heightPages / (contentHeight + heightPages * headerHeight);
            heightByRatio = (int) (usefulPerPageHeight / ratio);
            lines = (heightByRatio - headerHeight) / ExportConstants.ITEM_HEIGHT;
            lines = (heightByRatio - headerHeight) % ExportConstants.ITEM_HEIGHT == 0 ? lines : lines + 1;
            usefulPerPageHeightByRatio = headerHeight + lines * ExportConstants.ITEM_HEIGHT;

            ratio = (double) usefulPerPageHeight / usefulPerPageHeightByRatio;
            usefulWidthPages = sourceWidth / (int) (usefulPerPageWidth / ratio);
            usefulWidthPages = sourceWidth % (int) (usefulPerPageWidth / ratio) == 0 ? usefulWidthPages : usefulWidthPages + 1;
        }
        // Divides by the scale to get chart pixels: at a scale of 0.5, a 20-unit left margin
        // becomes 40 px and an 800-unit page width becomes 1600 px.
        int usefulPerPageWidthByRatio = (int) (usefulPerPageWidth / ratio);
        int leftMarginByRatio = (int) (leftMarginPixel / ratio);
        int topMarginByRation = (int) (topMarginPixel / ratio);
        return new Rectangle(leftMarginByRatio, topMarginByRation,
                usefulPerPageWidthByRatio, usefulPerPageHeightByRatio);
    }

    /**
     * Image creator that takes its page margins and page bounds from the stored orientation and
     * page size. It uses the same small margins as getPageClientArea and getImageBorderBounds, so
     * preview pages match the computed page counts.
     */
    private static class PreviewImageCreator extends GanttImageCreator {

        public PreviewImageCreator(Display display, GanttViewer ganttViewer,
                IDialogSettings settings) {
            super(display, ganttViewer, settings);
        }

        /**
         * Copies the AWT insets into draw2d insets, whose constructor takes top, left, bottom,
         * right in that order.
         */
        @Override
        protected org.eclipse.draw2d.geometry.Insets getPageMargins() {
            String orientation = settings.get(SETTING_ORIENTATION);
            Insets margins = PDFMapConstants.getMargins(
                    PageMargins.Small.name(),
                    orientation);
            return new org.eclipse.draw2d.geometry.Insets(margins.top,
                    margins.left, margins.bottom, margins.right);
        }

        /**
         * Page size in its orientation, copied from the AWT Dimension to a draw2d Dimension.
         */
        @Override
        protected org.eclipse.draw2d.geometry.Dimension getPageBounds() {
            String orientation = settings.get(SETTING_ORIENTATION);
            java.awt.Dimension size = PDFMapConstants
                    .getSize(settings.get(SETTING_PAGE_SIZE), orientation);
            return new org.eclipse.draw2d.geometry.Dimension(size.width,
                    size.height);
        }

    }

    /**
     * Wraps the plugin's settings once; later calls return the same decorator, so every caller of
     * this method shares one settings object and its dirty flag.
     */
    @Override
    public IDialogSettings getDialogSettings() {
        if (settings == null) {
            settings = new DialogSettingsDecorator(super.getDialogSettings());
        }
        return settings;
    }

    /**
     * Linear search with equals; returns -1 for a null target or one not in the array. For enum
     * values the index equals the ordinal.
     */
    private static int find(Object[] array, Object obj) {
        if (obj != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i].equals(obj)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Wizard-level copy of the page's helper, used by getImageBorderBounds, which runs outside the
     * page.
     */
    private int getInteger(String key, int defaultValue) {
        try {
            return getDialogSettings().getInt(key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
