/*
 * Page-setup dialog for printing the Gantt chart: a multipage preview sits on the left and a
 * column of setting sections sits on the right. Every setting control sends its events through one
 * shared listener to handleWidgetEvent. That method writes the new value into the dialog settings
 * and calls update(key), which copies stored values back into the widgets and may schedule a
 * GeneratePreviewJob. The job posts the rendering back to the UI thread, where GanttImageCreator
 * builds the whole image and the per-page images. Horizontal and vertical page counts are derived
 * from the same page arithmetic, repeated in several helpers, over margins, orientation, the
 * chosen time range and the chart's pixel sizes.
 */
package org.fenbevo.ui.gantt.export;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.GEF;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeHeaderViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeViewer;
import org.fenbevo.ui.gantt2.viewer.TimelineModel;
import org.fenbevo.ui.internal.dialogs.DialogMessages;
import org.fenbevo.ui.internal.print.PrintUtils;
import org.fenbevo.ui.internal.print.multipage.DialogSettingsDecorator;
import org.fenbevo.ui.internal.print.multipage.MultipageImagePreviewViewer;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.resources.FontUtils;

/**
 * The OK button is relabelled as Next. Closing the dialog cancels any pending preview job and
 * disposes the image creator, so preview images do not outlive the dialog.
 */
public class PrintGanttSetupDialog extends TitleAreaDialog {

    /**
     * Delay in milliseconds passed to Job.schedule. Each generatePreview call cancels the previous
     * job, so edits made within one second of each other produce a single render.
     */
    private static final long PREVIEW_DELAY = 1000;

    /**
     * Source of the task tree, timeline model and viewport sizes that all page-count and border
     * computations read. Its input is also the root topic for the time range.
     */
    private GanttViewer ganttViewer;

    /**
     * Every control reads from and writes to this decorated store. The same object persists the
     * dialog bounds and is handed to GanttImageCreator, so the preview renders from exactly the
     * values the widgets show.
     */
    private IDialogSettings settings;

    /**
     * Created lazily on the UI thread by getPreviewImageCreator. Its cached header and content
     * images are marked invalid whenever the time range changes, and it is disposed in close.
     */
    private GanttImageCreator previewImageCreator;

    private Button allTasksRadio;

    private Button tasksBetweenRadio;

    private DateInfoPickerViewer2 startDatePicker;

    private DateInfoPickerViewer2 endDatePicker;

    /**
     * Calendar of the earliest task start under the root topic, or the timeline origin when no
     * task has a start. It bounds both date pickers and is stored as startTime when all tasks are
     * printed.
     */
    private Calendar minTime;

    /**
     * Calendar of the latest task end under the root topic, or the timeline origin when none
     * exists. It is the upper bound of both pickers and is stored as endTime for the all-tasks
     * option.
     */
    private Calendar maxTime;

    private Button landscapeRadio;

    private Button portraitRadio;

    /**
     * Maps each margin settings key (leftMargin, rightMargin, topMargin, bottomMargin) to its
     * spinner. handleWidgetEvent uses it to tell which spinner fired and to recover the key, and
     * initMargins uses it to load stored margins.
     */
    private Map<String, Spinner> marginControls = new HashMap<String, Spinner>();

    /**
     * Number of pages across. When the aspect ratio is locked, this spinner and heightPages are
     * kept consistent through refreshWidthHeightPages.
     */
    private Spinner widthPages;

    private Spinner heightPages;

    private Button pageLockCheck;

    private Text header;

    private Text footer;

    /**
     * Align actions per align key ("headerAlign" or "footerAlign"), looked up by
     * updateHFSectionAndPreview to check the one matching the stored alignment. It is created on
     * first use.
     */
    private Map<String, IAction[]> actions;

    private Button borderCheck;

    private Button pageNumberCheck;

    /**
     * Reentrancy guard. While update copies settings into widgets, the widgets fire Modify and
     * Selection events that lead back to setProperty and update. Those nested update calls return
     * at once, so they neither recurse nor schedule extra previews.
     */
    private boolean updating = false;

    private MultipageImagePreviewViewer viewer;

    /**
     * True while one page spinner is being set from the other. The Modify event that this
     * programmatic change triggers then only stores the value, instead of computing the first
     * spinner back again.
     */
    private boolean isRefreshingPages = false;

    /**
     * True while the header text field's own edit is being processed. updateHFSectionAndPreview
     * then leaves the field's text untouched, so typing does not get overwritten and the caret is
     * not reset.
     */
    private boolean modifyingText = false;

    /**
     * One listener instance shared by every hooked widget. All events funnel into
     * handleWidgetEvent, which tells sources apart by the widget and the event type.
     */
    private Listener eventHandler = new Listener() {
        public void handleEvent(Event event) {
            handleWidgetEvent(event);
        }
    };

    /**
     * Most recently scheduled preview job. It is replaced on every generatePreview and compared by
     * identity inside GeneratePreviewJob.run, so only the newest job clears it.
     */
    private GeneratePreviewJob generatePreviewJob;

    /**
     * Look of the preview title for each rendering stage: the text shown, the system colour used
     * for it and where it is placed in the viewer.
     */
    private static enum PreviewState {
        Showing(null, SWT.COLOR_DARK_GRAY, SWT.RIGHT | SWT.BOTTOM) {
            @Override
            public String getTitle(Image image, boolean largeImage) {
                // Showing uses the live image size as its title, for example "1200 x 800". A
                // missing or disposed image falls back to the constructor title, which is null for
                // this state.
                if (image != null && !image.isDisposed()) {
                    Rectangle r = image.getBounds();
                    return String.format("%d x %d", r.width, r.height); //$NON-NLS-1$
                }
                return super.getTitle(image, largeImage);
            }
        },
        Generating(GanttMessages.PrintGanttSetupDialog_Generating_text,
                SWT.COLOR_DARK_GRAY, 0),
        Error(GanttMessages.PrintGanttSetupDialog_Failed_text,
                SWT.COLOR_DARK_RED, 0) {
            @Override
            public String getTitle(Image image, boolean largeImage) {
                // The error text gets the large-image message appended when largeImage is true.
                // Otherwise the plain failure text is returned.
                return makeErrorMessage(super.getTitle(image, largeImage),
                        largeImage);
            }
        };

        private static String makeErrorMessage(String originalMessage,
                boolean largeImage) {
            return largeImage
                    ? new StringBuilder(originalMessage).append(" ") //$NON-NLS-1$
                            .append(GanttMessages.PrintGanttSetupDialog_Large_text)
                            .toString()
                    : originalMessage;
        }

        private String title;

        /**
         * SWT system colour constant, resolved through the control's display in setColor.
         */
        private int codeId;

        /**
         * SWT alignment bits handed to the viewer's setTitlePlacement. Showing uses bottom-right,
         * while the other two states pass 0.
         */
        private int titlePlacement;

        PreviewState(String title, int codeId, int titlePlacement) {
            this.title = title;
            this.codeId = codeId;
            this.titlePlacement = titlePlacement;
        }

        public String getTitle(Image image, boolean largeImage) {
            return title;
        }

        public void setColor(Control control) {
            control.setForeground(control.getDisplay().getSystemColor(codeId));
        }

        public int getTitlePlacement() {
            return titlePlacement;
        }
    }

    /**
     * Wraps the plugin's dialog settings in a DialogSettingsDecorator. GeneratePreviewJob and
     * generatePreview rely on that type to use the dirty flag.
     */
    public PrintGanttSetupDialog(Shell parentShell, GanttViewer ganttViewer) {
        super(parentShell);
        this.ganttViewer = ganttViewer;
        settings = new DialogSettingsDecorator(
                GanttPlugin.getDefault().getDialogSettings());
    }

    protected boolean isResizable() {
        return true;
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(DialogMessages.PageSetupDialog_windowTitle);
    }

    /**
     * update(null) has to run after super.create because it needs every widget built. It loads all
     * stored settings into the controls and starts a preview without delay.
     */
    public void create() {
        super.create();
        update(null);
        setTitle(DialogMessages.PageSetupDialog_title);
        setMessage(GanttMessages.PrintGanttDialog_description);
    }

    /**
     * The window's size and location are kept in the same decorated settings as the print options.
     */
    protected IDialogSettings getDialogBoundsSettings() {
        return getSettings();
    }

    protected int getDialogBoundsStrategy() {
        return DIALOG_PERSISTLOCATION | DIALOG_PERSISTSIZE;
    }

    public IDialogSettings getSettings() {
        return settings;
    }

    /**
     * Only the OK button's label is changed, to NEXT_LABEL; its id and behaviour stay those of OK.
     */
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        if (id == IDialogConstants.OK_ID) {
            label = IDialogConstants.NEXT_LABEL;
        }
        return super.createButton(parent, id, label, defaultButton);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // A two-column grid is added inside the standard dialog area: preview viewer first (left),
        // settings column second (right).
        Composite composite = ((Composite) super.createDialogArea(parent));
        Composite c = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 7;
        layout.marginWidth = 7;
        c.setLayout(layout);
        c.setLayoutData(new GridData(GridData.FILL_BOTH));
        createPreviewControl(c);
        createSettingsPart(c);
        return composite;
    }

    /**
     * The container is a two-column grid. Each create*Section call adds exactly two children, a
     * right-aligned bold label or label stack and its control composite, so the sections line up
     * as rows.
     */
    private void createSettingsPart(Composite c) {
        Composite settingsContainer = new Composite(c, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        settingsContainer.setLayoutData(gd);
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 15;
        layout.verticalSpacing = 20;
        settingsContainer.setLayout(layout);
        // Time Range Section
        createTimeRangeSection(settingsContainer);
        // Orientation Section
        createOrientationSection(settingsContainer);
        // Margins Section
        createMarginsSection(settingsContainer);
        // Pages Section
        createPagesSection(settingsContainer);
        // Header&Footer Section
        createHeaderFooterSection(settingsContainer);
        // Page setup
        createPageSetupSection(settingsContainer);
    }

    private void createTimeRangeSection(Composite composite) {
        // initTimeRange has to precede the picker creation below, because createDatePicker reads
        // minTime and maxTime to set the picker bounds.
        initTimeRange();
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        label.setFont(FontUtils.getBold(FontUtils
                .getRelativeHeight(JFaceResources.DEFAULT_FONT, 0)));
        label.setText(GanttMessages.PrintGanttSetupDialog_DateRange_text);
        Composite c = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        c.setLayout(layout);
        c.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // "All Tasks" option
        allTasksRadio = new Button(c, SWT.RADIO);
        allTasksRadio.setText(GanttMessages.PrintGanttSetupDialog_AllTasks_text);
        allTasksRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false));
        // SWT sends a Selection event both to the radio that gains selection and to the one that
        // loses it within a group. Hooking this button alone therefore reports every switch
        // between the two options.
        hookWidget(allTasksRadio, SWT.Selection);
        createTaskBetweenOption(c);
    }

    private void createOrientationSection(Composite composite) {
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        label.setFont(FontUtils.getBold(FontUtils
                .getRelativeHeight(JFaceResources.DEFAULT_FONT, 0)));
        label.setText(GanttMessages.PrintGanttSetupDialog_Orientation_text);
        Composite c = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        c.setLayout(layout);
        c.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        landscapeRadio = new Button(c, SWT.RADIO);
        // Orientation codes travel as the button data: 2 for landscape and 1 for portrait.
        // handleWidgetEvent stores the code as "orientation", and the page helpers treat 2 as the
        // wide page and anything else as the tall page.
        landscapeRadio.setData(2);
        landscapeRadio.setText(DialogMessages.PageSetupDialog_Landscape);
        landscapeRadio.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));
        portraitRadio = new Button(c, SWT.RADIO);
        portraitRadio.setData(1);
        portraitRadio.setText(DialogMessages.PageSetupDialog_Portrait);
        portraitRadio.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));
        // As with the time range radios, the single hooked radio sees both selection and
        // deselection, so switching either way reaches handleWidgetEvent.
        hookWidget(portraitRadio, SWT.Selection);
    }

    private void createMarginsSection(Composite composite) {
        Label label = new Label(composite, SWT.NONE);
        GridData gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
        gd.verticalIndent = 3;
        label.setLayoutData(gd);
        label.setFont(FontUtils.getBold(FontUtils
                .getRelativeHeight(JFaceResources.DEFAULT_FONT, 0)));
        label.setText(GanttMessages.PrintGanttSetupDialog_Margin_text);
        Composite c = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 10;
        c.setLayout(layout);
        c.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        // On Linux the two spinner groups stack in one column instead of sitting side by side.
        boolean isLinux = Util.isLinux();
        if (isLinux)
            layout.numColumns = 1;
        //create left-side spinners
        Composite leftComp = new Composite(c, SWT.NONE);
        GridLayout leftLayout = new GridLayout(2, false);
        leftLayout.marginHeight = 0;
        leftLayout.marginWidth = 0;
        leftComp.setLayout(leftLayout);
        leftComp.setLayoutData(
                new GridData(SWT.LEFT, SWT.TOP, false, false));
        //create right-side spinners
        Composite rightComp = new Composite(c, SWT.NONE);
        GridLayout rightLayout = new GridLayout(2, false);
        rightLayout.marginHeight = 0;
        rightLayout.marginWidth = 0;
        rightComp.setLayout(rightLayout);
        rightComp.setLayoutData(
                new GridData(SWT.LEFT, SWT.TOP, false, false));

        //create left margin input controller
        createMarginInput(leftComp, "leftMargin", //$NON-NLS-1$
                DialogMessages.PageSetupDialog_Left);
        //create right margin input controller
        createMarginInput(rightComp, "rightMargin", //$NON-NLS-1$
                DialogMessages.PageSetupDialog_Right);
        //create top margin input controller
        createMarginInput(leftComp, "topMargin", //$NON-NLS-1$
                DialogMessages.PageSetupDialog_Top);
        //create bottom margin input controller
        createMarginInput(rightComp, "bottomMargin", //$NON-NLS-1$
                DialogMessages.PageSetupDialog_Bottom);
    }

    private void createPagesSection(Composite composite) {
        Label label = new Label(composite, SWT.NONE);
        GridData gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
        gd.verticalIndent = 3;
        label.setLayoutData(gd);
        // This label derives its bold font from its own current font, unlike the other section
        // labels, which use JFaceResources.DEFAULT_FONT.
        label.setFont(FontUtils.getBold(label.getFont()));
        label.setText(GanttMessages.PrintGanttSetupDialog_Pages_text);
        Composite c = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 15;
        c.setLayout(layout);
        c.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        //create width-height pages select panel
        widthPages = createChangePageSection(c,
                GanttMessages.PrintGanttSetupDialog_Horizontal_text);
        // Both spinners start at 1 and are later loaded from "widthPages" and "heightPages" by
        // initWidthHeightPages during update(null).
        heightPages = createChangePageSection(c,
                GanttMessages.PrintGanttSetupDialog_Vertical_text);
        pageLockCheck = new Button(c, SWT.CHECK);
        pageLockCheck.setText(GanttMessages.PrintGanttSetupDialog_Paging_text);
        GridData lockData = new GridData(SWT.LEFT, SWT.FILL, false,
                false);
        // The lock checkbox spans both columns, so it sits on its own row beneath the two
        // spinners.
        lockData.horizontalSpan = 2;
        pageLockCheck.setLayoutData(lockData);
        hookWidget(pageLockCheck, SWT.Selection);
        // With a single column on Linux, the span shrinks to match and the controls stack
        // vertically.
        boolean isLinux = Util.isLinux();
        if (isLinux) {
            layout.numColumns = 1;
            lockData.horizontalSpan = 1;
        }
    }

    private void createHeaderFooterSection(Composite composite) {
        // Unlike the other sections, the left cell holds two stacked labels (Header, Footer). The
        // right cell holds the two text-plus-toolbar panels, which keeps this pair of rows in the
        // settings grid.
        Composite left = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        left.setLayout(layout);
        left.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false,
                false));
        Label headerLabel = new Label(left, SWT.NONE);
        // Vertical grab together with the small indent spreads the two labels over the height of
        // the right-hand stack, roughly beside their text fields.
        GridData headerData = new GridData(SWT.RIGHT, SWT.TOP, false, true);
        headerData.verticalIndent = 2;
        headerLabel.setLayoutData(headerData);
        headerLabel.setFont(FontUtils.getBold(FontUtils
                .getRelativeHeight(JFaceResources.DEFAULT_FONT, 0)));
        headerLabel.setText(DialogMessages.PageSetupDialog_Header);
        Label footerLabel = new Label(left, SWT.NONE);
        GridData footerData = new GridData(SWT.RIGHT, SWT.TOP, false, true);
        footerData.verticalIndent = 2;
        footerLabel.setLayoutData(footerData);
        footerLabel.setFont(FontUtils
                .getBold(FontUtils.getRelativeHeight(JFaceResources.DEFAULT_FONT, 0)));
        footerLabel.setText(DialogMessages.PageSetupDialog_Footer);

        Composite c = new Composite(composite, SWT.NONE);
        GridLayout layout2 = new GridLayout(1, false);
        layout2.marginHeight = 0;
        layout2.marginWidth = 0;
        layout2.verticalSpacing = 5;
        c.setLayout(layout2);
        c.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        //creates header panel
        createHeaderSection(c);
        //creates footer panel
        createFooterSection(c);
    }

    /**
     * The border and page-number options are stored inverted as "noBorder" and "noPageNumber", so
     * a false stored value means the item is shown.
     */
    private void createPageSetupSection(Composite composite) {
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        label.setFont(FontUtils.getBold(FontUtils
                .getRelativeHeight(JFaceResources.DEFAULT_FONT, 0)));
        label.setText(DialogMessages.PageSetupDialog_PageSetup);
        Composite c = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        c.setLayout(layout);
        c.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        borderCheck = new Button(c, SWT.CHECK);
        borderCheck.setText(DialogMessages.PageSetupDialog_Border);
        borderCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        hookWidget(borderCheck, SWT.Selection);
        pageNumberCheck = new Button(c, SWT.CHECK);
        pageNumberCheck
                .setText(GanttMessages.PrintGanttSetupDialog_PageNumber_text);
        pageNumberCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        hookWidget(pageNumberCheck, SWT.Selection);
    }

    /**
     * Fills minTime and maxTime from the root topic's task dates. For example, tasks from 3 March
     * to 20 April give minTime on 3 March and maxTime on 20 April. With no dated tasks, both fall
     * back to the timeline origin, which leaves an empty range.
     */
    private void initTimeRange() {
        ITopic rootTopic = getCentralTopic();
        Date date = TaskInfoUtils.getEarliestStartDate(rootTopic);
        if (date == null) {
            date = ganttViewer.getEditDomain().getTimelineModel()
                    .getOriginDate().getTime();
        }
        minTime = Calendar.getInstance();
        minTime.setTime(date);
        date = TaskInfoUtils.getLatestEndDate(rootTopic);
        if (date == null) {
            date = ganttViewer.getEditDomain().getTimelineModel().getOriginDate()
                    .getTime();
        }
        maxTime = Calendar.getInstance();
        maxTime.setTime(date);
    }

    /**
     * The viewer's input is cast to ITopic. The time range is taken from the task dates under this
     * topic.
     */
    private ITopic getCentralTopic() {
        return (ITopic) ganttViewer.getInput();
    }

    private void createTaskBetweenOption(Composite parent) {
        tasksBetweenRadio = new Button(parent, SWT.RADIO);
        tasksBetweenRadio
                .setText(GanttMessages.ExportToImageWizard_TasksBetween_text);
        tasksBetweenRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false));
        createChangeDateSection(parent);
    }

    /**
     * Three columns hold start picker, "and" label and end picker on one row. On Linux only two
     * columns are used, so the end picker wraps to a second row.
     */
    private void createChangeDateSection(Composite parent) {
        Composite datePick = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        datePick.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalIndent = 5;
        datePick.setLayoutData(gd);
        boolean isLinux = Util.isLinux();
        if (isLinux)
            layout.numColumns = 2;

        //create start date picker
        startDatePicker = createDatePicker(datePick);
        GridData startData = new GridData(SWT.LEFT, SWT.CENTER, false,
                false);
        startDatePicker.getControl().setLayoutData(startData);
        // Each picker starts at its bound: the start picker at minTime and the end picker at
        // maxTime.
        startDatePicker.setSelection(
                new StructuredSelection(new DateInfo(minTime, false)));

        Label andLable = new Label(datePick, SWT.NONE);
        andLable.setLayoutData(
                new GridData(SWT.LEFT, SWT.CENTER, false, false));
        andLable.setText(GanttMessages.ExportToImageWizard_and_text);
        //create end date picker
        endDatePicker = createDatePicker(datePick);
        GridData endData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        endDatePicker.getControl().setLayoutData(endData);
        endDatePicker.setSelection(
                new StructuredSelection(new DateInfo(maxTime, false)));

        //add listener for start date picker
        startDatePicker
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        // This listener runs after the range check that createDatePicker attached.
                        // An out-of-range date is ignored here and left for the picker's own
                        // listener, which resets it.
                        Calendar time = startDatePicker.getSelectedDate();
                        Calendar min = startDatePicker.getMinTime();
                        Calendar max = startDatePicker.getMaxTime();
                        if (time.before(min) || time.after(max)) {
                            return;
                        }
                        getSettings().put("startTime", //$NON-NLS-1$
                                startDatePicker.getSelectedDate()
                                        .getTimeInMillis());
                        if (previewImageCreator != null) {
                            previewImageCreator.setHeaderImageValid(false);
                            previewImageCreator.setContentImageValid(false);
                        }
                        // Raising the end picker's lower bound to the new start date stops the end
                        // date from being moved before the start.
                        endDatePicker.setMinTime(
                                startDatePicker.getSelectedDate());
                        // The new range changes the timeline width, so locked page counts are
                        // recomputed before the delayed preview is scheduled.
                        refreshWidthHeightPages();
                        generatePreview(true);
                    }
                });

        //add listener for end date picker
        endDatePicker.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Mirror of the start listener: valid end dates are stored, the cached images are
                // invalidated and the start picker's upper bound follows the end date.
                Calendar time = endDatePicker.getSelectedDate();
                Calendar min = endDatePicker.getMinTime();
                Calendar max = endDatePicker.getMaxTime();
                if (time.before(min) || time.after(max)) {
                    return;
                }
                getSettings().put("endTime", //$NON-NLS-1$
                        endDatePicker.getSelectedDate().getTimeInMillis());
                if (previewImageCreator != null) {
                    previewImageCreator.setHeaderImageValid(false);
                    previewImageCreator.setContentImageValid(false);
                }
                // Lowering the start picker's upper bound to the end date keeps start at or before
                // end.
                startDatePicker.setMaxTime(endDatePicker.getSelectedDate());
                refreshWidthHeightPages();
                generatePreview(true);
            }
        });
    }

    /**
     * Creates a picker bounded by minTime and maxTime and adds a listener that rejects dates
     * outside the picker's current bounds. The bounds move as the other picker changes.
     */
    private DateInfoPickerViewer2 createDatePicker(Composite parent) {
        final DateInfoPickerViewer2 datePicker = new DateInfoPickerViewer2(
                parent);
        datePicker.setMinTime(minTime);
        datePicker.setMaxTime(maxTime);
        datePicker.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Calendar time = datePicker.getSelectedDate();
                final Calendar min = datePicker.getMinTime();
                final Calendar max = datePicker.getMaxTime();
                // A date before the bound is answered with an information dialog and then reset to
                // the lower bound. Both steps are posted with asyncExec, so they run after the
                // current selection event has finished.
                if (time.before(min)) {
                    Display.getCurrent().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openInformation(
                                    Display.getDefault().getActiveShell(),
                                    GanttMessages.ExportToImageWizard_InvalidValue_text,
                                    GanttMessages.ExportToImageWizard_InvalidSmall_text);
                            datePicker.setSelection(new StructuredSelection(
                                    new DateInfo(min, false)));
                        }
                    });
                } else if (time.after(max)) {
                    // A date after the upper bound is handled the same way: a message is shown,
                    // then the selection is reset to the upper bound.
                    Display.getCurrent().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openInformation(
                                    Display.getDefault().getActiveShell(),
                                    GanttMessages.ExportToImageWizard_InvalidValue_text,
                                    GanttMessages.ExportToImageWizard_InvalidBig_text);
                            datePicker.setSelection(new StructuredSelection(
                                    new DateInfo(max, false)));
                        }
                    });
                }
            }
        });
        return datePicker;
    }

    /**
     * Builds one label and margin spinner pair and registers the spinner under key. With two
     * digits, a selection of 25 reads as 0.25. The range is 0.00 to 3.50 in steps of 0.25, with
     * 1.00 per page step.
     */
    private Spinner createMarginInput(Composite parent, final String key,
            String name) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(name);
        label.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false));
        Spinner marginSpinner = new Spinner(parent, SWT.BORDER);
        marginSpinner.setDigits(2);
        marginSpinner.setMinimum(0);
        marginSpinner.setMaximum(350);
        marginSpinner.setIncrement(25);
        marginSpinner.setPageIncrement(100);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        marginSpinner.setLayoutData(gd);
        marginControls.put(key, marginSpinner);
        // Removing the entry when the spinner is disposed keeps marginControls limited to live
        // widgets.
        marginSpinner.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (marginControls != null)
                    marginControls.remove(key);
            }
        });
        // Modify fires for every value change, including programmatic ones, so each change is
        // written to the settings through handleWidgetEvent.
        hookWidget(marginSpinner, SWT.Modify);
        return marginSpinner;
    }

    /**
     * Page spinners hold whole numbers from 1, with an initial maximum of 100.
     * initWidthHeightPages later replaces the maximum with the value computed from the chart size.
     */
    private Spinner createChangePageSection(final Composite parent,
            String text) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(
                new GridData(SWT.LEFT, SWT.FILL, false, true));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        Label horLabel = new Label(composite, SWT.NONE);
        horLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false));
        horLabel.setText(text);
        Spinner spinner = new Spinner(composite, SWT.BORDER);
        spinner.setDigits(0);
        spinner.setMinimum(1);
        spinner.setMaximum(100);
        spinner.setSelection(1);
        spinner.setIncrement(1);
        spinner.setPageIncrement(2);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        spinner.setLayoutData(gd);
        hookWidget(spinner, SWT.Modify);
        return spinner;
    }

    private void createHeaderSection(Composite parent) {
        createHeaderSection(parent, DialogMessages.PageSetupDialog_Header,
                "headerAlign", "headerFont", //$NON-NLS-1$ //$NON-NLS-2$
                "headerText"); //$NON-NLS-1$
    }

    private void createFooterSection(Composite parent) {
        createFooterSection(parent, DialogMessages.PageSetupDialog_Footer,
                "footerAlign", "footerFont", //$NON-NLS-1$ //$NON-NLS-2$
                "footerText"); //$NON-NLS-1$
    }

    /**
     * Builds the header text field above its alignment and font toolbar in a one-column grid. The
     * field is hooked for Modify (typing), DefaultSelection (Enter) and FocusIn, which
     * handleWidgetEvent uses to select all the text.
     */
    private void createHeaderSection(Composite parent, String name,
            final String alignKey, final String fontKey, final String textKey) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 1;
        layout.verticalSpacing = 1;
        composite.setLayout(layout);
        header = new Text(composite, SWT.BORDER | SWT.SINGLE);
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false,
                false);
        gridData.horizontalSpan = 3;
        gridData.widthHint = 130;
        header.setLayoutData(gridData);
        createHFToolBar(alignKey, fontKey, composite);
        hookWidget(header, SWT.Modify);
        hookWidget(header, SWT.DefaultSelection);
        hookWidget(header, SWT.FocusIn);
    }

    /**
     * Footer counterpart of createHeaderSection. It writes the footer field instead of the header
     * field and hooks the same three event types.
     */
    private void createFooterSection(Composite parent, String name,
            final String alignKey, final String fontKey, final String textKey) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 1;
        layout.verticalSpacing = 1;
        composite.setLayout(layout);
        footer = new Text(composite, SWT.BORDER | SWT.SINGLE);
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false,
                false);
        gridData.horizontalSpan = 3;
        gridData.widthHint = 130;
        footer.setLayoutData(gridData);
        createHFToolBar(alignKey, fontKey, composite);
        hookWidget(footer, SWT.Modify);
        hookWidget(footer, SWT.DefaultSelection);
        hookWidget(footer, SWT.FocusIn);
    }

    /**
     * Adds three check-style align actions and one font action as flat toolbars. The align actions
     * are registered under alignKey, so update can check the stored alignment, and they are
     * unregistered when their toolbar is disposed.
     */
    private void createHFToolBar(final String alignKey, String fontKey,
            Composite parent) {
        Composite bar = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        bar.setLayout(layout);
        bar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        AlignAction alignLeftAction = new AlignAction(alignKey, "left"); //$NON-NLS-1$
        AlignAction alignCenterAction = new AlignAction(alignKey, "center"); //$NON-NLS-1$
        AlignAction alignRightAction = new AlignAction(alignKey, "right"); //$NON-NLS-1$
        ToolBarManager aligns = new ToolBarManager(SWT.FLAT);
        aligns.add(alignLeftAction);
        aligns.add(alignCenterAction);
        aligns.add(alignRightAction);
        aligns.createControl(bar);
        aligns.getControl()
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        addActions(alignKey, alignLeftAction, alignCenterAction,
                alignRightAction);
        aligns.getControl().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                removeActions(alignKey);
            }
        });
        // The font action is not registered in the actions map, since only alignment buttons carry
        // a checked state that update has to maintain.
        ToolBarManager fonts = new ToolBarManager(SWT.FLAT);
        FontAction fontAction = new FontAction(fontKey);
        fonts.add(fontAction);
        fonts.createControl(bar);
        fonts.getControl()
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    }

    /**
     * Stores the array under msg and replaces any earlier array registered for the same key.
     */
    private void addActions(String msg, IAction... a) {
        if (actions == null) {
            actions = new HashMap<String, IAction[]>();
        }
        actions.put(msg, a);
    }

    private void removeActions(String msg) {
        if (actions != null) {
            actions.remove(msg);
        }
    }

    /**
     * Check-box style action that stores its alignment value under its key. update(key) then
     * re-checks exactly the matching button and refreshes the header or footer overlay. No preview
     * job is scheduled for alignment changes.
     */
    private class AlignAction extends Action {

        private String key;

        private String value;

        public AlignAction(String key, String value) {
            super(null, IAction.AS_CHECK_BOX);
            this.key = key;
            this.value = value;
            // Only "left" and "center" are matched explicitly; any other value gets the
            // right-align text and icon.
            if ("left".equals(value)) { //$NON-NLS-1$
                setText(DialogMessages.PageSetupDialog_AlignLeft_text);
                setToolTipText(DialogMessages.PageSetupDialog_AlignLeft_toolTip);
                setImageDescriptor(MindMapUI.getImages()
                        .get("align_left.png", true)); //$NON-NLS-1$
            } else if ("center".equals(value)) { //$NON-NLS-1$
                setText(DialogMessages.PageSetupDialog_AlignCenter_text);
                setToolTipText(
                        DialogMessages.PageSetupDialog_AlignCenter_toolTip);
                setImageDescriptor(MindMapUI.getImages()
                        .get("align_center.png", true)); //$NON-NLS-1$
            } else {
                setText(DialogMessages.PageSetupDialog_AlignRight_text);
                setToolTipText(
                        DialogMessages.PageSetupDialog_AlignRight_toolTip);
                setImageDescriptor(MindMapUI.getImages()
                        .get("align_right.png", true)); //$NON-NLS-1$
            }
        }

        public void run() {
            setProperty(key, value);
        }

    }

    private class FontAction extends Action {

        private String key;

        public FontAction(String key) {
            this.key = key;
            setText(DialogMessages.PageSetupDialog_Font_text);
            setToolTipText(DialogMessages.PageSetupDialog_Font_toolTip);
            setImageDescriptor(
                    MindMapUI.getImages().get("text_font.png", true)); //$NON-NLS-1$
        }

        /**
         * Opens a font dialog seeded with the stored font, or with the JFace default font when
         * none is stored. Cancelling returns null and leaves the settings unchanged.
         */
        public void run() {
            FontDialog dialog = new FontDialog(getShell());
            String str = getString(key, null);
            if (str == null) {
                dialog.setFontList(
                        JFaceResources.getDefaultFontDescriptor().getFontData());
            } else {
                dialog.setFontList(FontUtils.toFontData(str));
            }
            FontData fontData = dialog.open();
            if (fontData == null)
                return;
            // The whole font list is stored as a string. Page counts are then refreshed, the
            // section is updated and a delayed preview is scheduled.
            getSettings().put(key, FontUtils.toString(dialog.getFontList()));
            refreshWidthHeightPages();
            update(key);
            generatePreview(true);
        }

    }

    /**
     * Background job that schedules a preview render. The rendering itself is posted to the UI
     * thread, because SWT images and widgets may only be touched there.
     */
    private class GeneratePreviewJob extends Job {

        private Display display;

        public GeneratePreviewJob(Display display) {
            super(GanttMessages.PrintGantt_Preview_jobName);
            this.display = display;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // generatePreview clears the dirty flag before scheduling. If the flag is set again and
            // a newer job has replaced this one, the job returns a CANCEL status and renders
            // nothing.
            if (settings instanceof DialogSettingsDecorator) {
                DialogSettingsDecorator decorator = (DialogSettingsDecorator) settings;
                if (decorator.isDirty() && generatePreviewJob != this) {
                    return new Status(IStatus.CANCEL, "org.fenbevo.ui", //$NON-NLS-1$
                            GanttMessages.PrintGanttSetupDialog_Generating_text);
                }
            }

            // Progress is reported in two halves around the posting, and the job returns OK as
            // soon as the runnable is queued, before the rendering has actually happened.
            monitor.beginTask(null, 100);
            monitor.worked(50);

            display.asyncExec(new Runnable() {
                public void run() {
                    // Clears the field only if no newer job has replaced it, so the reference to a
                    // newer pending job is kept. This runs on the UI thread, like the assignment.
                    if (generatePreviewJob == GeneratePreviewJob.this)
                        generatePreviewJob = null;
                    // Clears any previous image and title state before the new images are built,
                    // then shows the first page and recomputes the display ratio.
                    asyncUpdateViewer(display, null, PreviewState.Showing,
                            false, null);
                    createPreviewImage();
                    viewer.setImageIndex(0);
                    viewer.initPreviewImageRatio();
                    // When the creator's check of the new image fails, the title switches to the
                    // error state.
                    if (!getPreviewImageCreator(display).checkImage()) {
                        asyncUpdateViewer(display, null, PreviewState.Error,
                                false, null);
                    }
                }
            });

            monitor.worked(50);

            monitor.done();
            return new Status(IStatus.OK, "org.fenbevo.ui.gantt", //$NON-NLS-1$
                    GanttMessages.PrintGanttSetupDialog_Generated_text);
        }

    }

    /**
     * The viewer is created with true passed to its constructor and uses an 8-point variant of the
     * default font for its titles.
     */
    private void createPreviewControl(Composite parent) {
        //Creates viewer control
        viewer = new MultipageImagePreviewViewer(true);
        viewer.createControl(parent);
        GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, false,
                false);
        layoutData.verticalIndent = 10;
        viewer.getControl().setLayoutData(layoutData);
        viewer.getControl().setFont(FontUtils.getNewHeight(
                JFaceResources.DEFAULT_FONT, 8));
    }

    /**
     * Adds the shared eventHandler for the given SWT event type. A widget may be hooked for
     * several types, as the header and footer fields are.
     */
    private void hookWidget(Widget widget, int type) {
        widget.addListener(type, eventHandler);
    }

    /**
     * Shows the generating state, cancels any pending job, creates and records a new one, clears
     * the decorator's dirty flag, then schedules the job immediately or after PREVIEW_DELAY.
     */
    private void generatePreview(boolean hasDelay) {
        if (viewer != null && !viewer.getControl().isDisposed()) {
            updateViewer(null, PreviewState.Generating, false, null);
            viewer.setFeedbackVisible(false);
        }

        disposePreview();

        // Display.getCurrent is non-null only on the UI thread, so this method has to be called
        // from UI code. Every caller shown is a widget listener, an action or update.
        Display display = Display.getCurrent();
        generatePreviewJob = new GeneratePreviewJob(display);
        // The flag is cleared only after the new job has been stored in generatePreviewJob. The
        // job's run can then tell whether it is still the newest job for the current settings.
        if (getSettings() instanceof DialogSettingsDecorator) {
            DialogSettingsDecorator decorator = (DialogSettingsDecorator) getSettings();
            decorator.setDirty(false);
        }
        if (hasDelay)
            generatePreviewJob.schedule(PREVIEW_DELAY);
        else
            generatePreviewJob.schedule();
    }

    private void disposePreview() {
        cancel();
    }

    /**
     * Job.cancel removes a job that is still waiting. Nulling the field means the next
     * generatePreview starts from a clean reference.
     */
    private void cancel() {
        if (generatePreviewJob != null) {
            generatePreviewJob.cancel();
            generatePreviewJob = null;
        }
    }

    /**
     * Each overload stores first and then calls update(key), because update reads the value back
     * from the settings rather than from the widget.
     */
    private void setProperty(String key, String value) {
        getSettings().put(key, value);
        update(key);
    }

    private void setProperty(String key, int value) {
        getSettings().put(key, value);
        update(key);
    }

    private void setProperty(String key, boolean value) {
        getSettings().put(key, value);
        update(key);
    }

    /**
     * Dispatches on the widget that fired. Each branch stores the widget's value under its
     * settings key and then either calls update through setProperty or calls update directly after
     * refreshing the page counts.
     */
    private void handleWidgetEvent(Event event) {
        if (event.widget == allTasksRadio || event.widget == tasksBetweenRadio) {
            // "timeRange" is true when the between-dates option is selected, and false for all
            // tasks.
            setProperty("timeRange", //$NON-NLS-1$
                    tasksBetweenRadio.getSelection());
        } else if (event.widget == landscapeRadio
                || event.widget == portraitRadio) {
            // Whichever radio is selected after the change supplies its code, 2 or 1, through its
            // data.
            Button widget = landscapeRadio.getSelection() ? landscapeRadio
                    : portraitRadio;
            getSettings().put("orientation", //$NON-NLS-1$
                    ((Integer) widget.getData()).intValue());
            refreshWidthHeightPages();
            update("orientation"); //$NON-NLS-1$
        } else if (marginControls.containsValue(event.widget)) {
            Spinner spinner = (Spinner) event.widget;
            getSettings().put(getKey(marginControls, event.widget),
                    getSnipperValue(spinner));
            refreshWidthHeightPages();
            update(getKey(marginControls, event.widget));
        } else if (event.widget == widthPages) {
            // Editing the width count marks width as the driving dimension ("fillHeight" false).
            // When locked, the height spinner is recomputed from it under isRefreshingPages, so
            // the height spinner's echo event only stores its value.
            boolean locked = getBoolean("aspectRatioLocked"); //$NON-NLS-1$
            if (!isRefreshingPages) {
                if (locked) {
                    isRefreshingPages = true;
                    getSettings().put("fillHeight", false); //$NON-NLS-1$
                    int heightPageNumber = getHeightPageByWidth(
                            widthPages.getSelection());
                    heightPages.setSelection(heightPageNumber);
                    setProperty("widthPages", //$NON-NLS-1$
                            widthPages.getSelection());
                    isRefreshingPages = false;
                } else {
                    getSettings().put("fillHeight", false); //$NON-NLS-1$
                    setProperty("widthPages", //$NON-NLS-1$
                            widthPages.getSelection());
                }
            } else {
                // Echo of a programmatic change made during a locked recomputation: only the value
                // is stored, with no update call and no further recomputation.
                getSettings().put("widthPages", //$NON-NLS-1$
                        widthPages.getSelection());
            }
        } else if (event.widget == heightPages) {
            // Height counterpart: editing the height count makes height the driving dimension
            // ("fillHeight" true). When locked, the width spinner follows through
            // getWidthPageByHeight.
            boolean locked = getBoolean("aspectRatioLocked"); //$NON-NLS-1$
            if (!isRefreshingPages) {
                if (locked) {
                    isRefreshingPages = true;
                    getSettings().put("fillHeight", true); //$NON-NLS-1$
                    int widthPageNumber = getWidthPageByHeight(
                            heightPages.getSelection());
                    widthPages.setSelection(widthPageNumber);
                    setProperty("heightPages", //$NON-NLS-1$
                            heightPages.getSelection());
                    isRefreshingPages = false;
                } else {
                    getSettings().put("fillHeight", true); //$NON-NLS-1$
                    setProperty("heightPages", //$NON-NLS-1$
                            heightPages.getSelection());
                }
            } else {
                getSettings().put("heightPages", //$NON-NLS-1$
                        heightPages.getSelection());
            }
        } else if (event.widget == pageLockCheck) {
            // Turning the lock on immediately brings the other spinner in line with the dimension
            // that last drove the pair.
            boolean locked = pageLockCheck.getSelection();
            getSettings().put("aspectRatioLocked", locked); //$NON-NLS-1$
            refreshWidthHeightPages();
            update("aspectRatioLocked"); //$NON-NLS-1$
        } else if (event.widget == header) {
            // On focus the whole header text is selected. On edits, the caret position is saved
            // first and modifyingText is set, so the update triggered below leaves the field's
            // text alone.
            if (event.type == SWT.FocusIn) {
                header.selectAll();
            } else if (event.type == SWT.DefaultSelection
                    || event.type == SWT.Modify) {
                int position = header.getCaretPosition();
                modifyingText = true;
                String oldText = getString("headerText", ""); //$NON-NLS-1$ //$NON-NLS-2$
                String newText = header.getText();
                // Switching between empty and non-empty text triggers a page-count refresh and an
                // immediate preview. Other edits only go through setProperty, which refreshes the
                // header overlay without starting a job.
                if ("".equals(oldText) && !"".equals(newText)
                        || !"".equals(oldText) && "".equals(newText)) { //$NON-NLS-1$ //$NON-NLS-2$
                    getSettings().put("headerText", //$NON-NLS-1$
                            header.getText());
                    refreshWidthHeightPages();
                    update("headerText"); //$NON-NLS-1$
                    generatePreview(false);
                } else {
                    setProperty("headerText", //$NON-NLS-1$
                            header.getText());
                }
                modifyingText = false;
                // setText calls made during the update could move the caret, so it is restored and
                // clamped to the text length. For example, a saved position of 5 with the text now
                // 3 characters long becomes 3.
                position = Math.min(position, header.getText().length());
                header.setSelection(position);
            }
        } else if (event.widget == footer) {
            // Same empty and non-empty transition rule as the header. Here the caret is kept
            // because updateHFSectionAndPreview only calls setText when the footer text differs
            // from the stored value.
            String oldText = getString("footerText", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String newText = footer.getText();
            if ("".equals(oldText) && !"".equals(newText) //$NON-NLS-1$ //$NON-NLS-2$
                    || !"".equals(oldText) && "".equals(newText)) { //$NON-NLS-1$ //$NON-NLS-2$
                getSettings().put("footerText", //$NON-NLS-1$
                        footer.getText());
                refreshWidthHeightPages();
                update("footerText"); //$NON-NLS-1$
                generatePreview(false);
            } else {
                setProperty("footerText", footer.getText()); //$NON-NLS-1$
            }
        } else if (event.widget == borderCheck) {
            // The stored flag is the negation of the checkbox, so a checked box is stored as
            // "noBorder" false.
            setProperty("noBorder", !borderCheck.getSelection());//$NON-NLS-1$
        } else if (event.widget == pageNumberCheck) {
            setProperty("noPageNumber", !pageNumberCheck.getSelection());//$NON-NLS-1$
        }
    }

    /**
     * Only acts while the aspect ratio is locked. The local fillHeight is the inverse of the
     * stored flag: it is true when width last drove the pair, in which case height is derived from
     * width, and false when height drove, in which case width is derived from height.
     */
    private void refreshWidthHeightPages() {
        boolean locked = getBoolean("aspectRatioLocked"); //$NON-NLS-1$
        if (locked) {
            boolean fillHeight = !getSettings().getBoolean("fillHeight"); //$NON-NLS-1$
            // Both setSelection calls fire Modify on the other spinner. The flag makes those
            // events store the value without recomputing back.
            isRefreshingPages = true;
            if (fillHeight) {
                int page = getHeightPageByWidth(widthPages.getSelection());
                heightPages.setSelection(page);
            } else {
                int page = getWidthPageByHeight(heightPages.getSelection());
                widthPages.setSelection(page);
            }
            isRefreshingPages = false;
        }
    }

    /**
     * Copies stored settings into the controls for one key, or for every key when key is null, and
     * decides whether a new preview is needed. Returns at once when called from inside an update
     * already in progress.
     */
    private void update(String key) {
        if (updating)
            return;

        //Don't listen the key about fillHeight/fillWeight
        if (key == "fillHeight") { //$NON-NLS-1$
            return;
        }

        // A null key means a full reload, as done from create. Every group flag below is then
        // true.
        boolean allKeys = key == null;

        boolean timeRangeKey = allKeys
                || "timeRange".equals(key); //$NON-NLS-1$

        boolean orientationKey = allKeys
                || "orientation".equals(key); //$NON-NLS-1$

        boolean marginKey = allKeys
                || "leftMargin".equals(key) //$NON-NLS-1$
                || "rightMargin".equals(key) //$NON-NLS-1$
                || "topMargin".endsWith(key) //$NON-NLS-1$
                || "bottomMargin".equals(key); //$NON-NLS-1$

        boolean widthPageNumberKey = allKeys
                || "widthPages".equals(key); //$NON-NLS-1$
        boolean heightPageNumberKey = allKeys
                || "heightPages".equals(key); //$NON-NLS-1$

        boolean headerKey = allKeys
                || "headerAlign".equals(key) //$NON-NLS-1$
                || "headerFont".equals(key) //$NON-NLS-1$
                || "headerText".equals(key); //$NON-NLS-1$

        boolean footerKey = allKeys
                || "footerAlign".equals(key) //$NON-NLS-1$
                || "footerFont".equals(key) //$NON-NLS-1$
                || "footerText".equals(key); //$NON-NLS-1$

        // The key for the page-lock checkbox state.
        boolean buttonKey = allKeys
                || "aspectRatioLocked".equals(key); //$NON-NLS-1$

        boolean borderKey = allKeys || "noBorder".equals(key); //$NON-NLS-1$

        boolean pageNumberKey = allKeys || "noPageNumber".equals(key);//$NON-NLS-1$

        updating = true;

        if (timeRangeKey) {
            updateTimeRange();
        }

        if (orientationKey) {
            updateOrientation();
            // An orientation change also swaps the page background shape in the preview.
            updateBackgroundImage();
        }

        if (buttonKey) {
            boolean locked = getBoolean("aspectRatioLocked"); //$NON-NLS-1$
            pageLockCheck.setSelection(locked);
        }

        // The header default is centred text and the footer default is right-aligned; each gets
        // the matching PositionConstants value for the overlay.
        if (headerKey) {
            updateHFSectionAndPreview("headerText", "", //$NON-NLS-1$ //$NON-NLS-2$
                    "headerAlign", "center", //$NON-NLS-1$ //$NON-NLS-2$
                    PositionConstants.CENTER, "headerFont"); //$NON-NLS-1$
        }

        if (footerKey) {
            updateHFSectionAndPreview("footerText", "", //$NON-NLS-1$ //$NON-NLS-2$
                    "footerAlign", "right", //$NON-NLS-1$ //$NON-NLS-2$
                    PositionConstants.RIGHT, "footerFont"); //$NON-NLS-1$
        }

        if (borderKey) {
            boolean border = !getBoolean("noBorder"); //$NON-NLS-1$
            borderCheck.setSelection(border);
            viewer.setBorderVisible(border);
        }

        if (pageNumberKey) {
            boolean pageNumber = !getBoolean("noPageNumber"); //$NON-NLS-1$
            pageNumberCheck.setSelection(pageNumber);
            viewer.setPageNumberVisible(pageNumber);
        }

        // Margin spinners and page counts are loaded from the settings only on a full reload. At
        // other times the spinners themselves are the source of these values.
        if (allKeys) {
            initMargins();
            initWidthHeightPages();
        }

        // A full reload renders immediately. Time range, orientation, margin, page-count and lock
        // changes render after the delay. Header, footer, border and page-number changes only
        // adjust the viewer's overlays.
        if (allKeys) {
            generatePreview(false);
        } else if (timeRangeKey || orientationKey || marginKey
                || widthPageNumberKey || heightPageNumberKey || buttonKey) {
            generatePreview(true);
        }

        updating = false;
    }

    /**
     * Loads each margin spinner from the settings, defaulting to 0.25. The stored value is scaled
     * by the spinner's digits: 0.25 with two digits gives selection 25.
     */
    private void initMargins() {
        for (Map.Entry<String, Spinner> entry : marginControls.entrySet()) {
            final String key = entry.getKey();
            double margin = getDouble(key, 0.25);
            Spinner s = entry.getValue();
            entry.getValue().setSelection(
                    (int) (margin * Math.pow(10, s.getDigits())));
        }
    }

    private void initWidthHeightPages() {
        boolean locked = getBoolean("aspectRatioLocked"); //$NON-NLS-1$
        // As in refreshWidthHeightPages, the local flag is the inverse of the stored "fillHeight".
        // It selects which single spinner is loaded while the lock is on.
        boolean fillHeight = !getBoolean("fillHeight"); //$NON-NLS-1$
        int widthPageNumber = getInteger("widthPages", 1); //$NON-NLS-1$
        int heightPageNumber = getInteger("heightPages", 1); //$NON-NLS-1$
        if (locked) {
            if (fillHeight) {
                widthPages.setSelection(widthPageNumber);
            } else {
                heightPages.setSelection(heightPageNumber);
            }
        } else {
            widthPages.setSelection(widthPageNumber);
            heightPages.setSelection(heightPageNumber);
        }
        // The maxima are recomputed from the current chart and page geometry each time the full
        // reload runs.
        widthPages.setMaximum(getMaxWidthPages());
        heightPages.setMaximum(getMaxHeightPages());
    }

    /**
     * With all tasks selected, the full minTime to maxTime range is stored and both pickers are
     * disabled. Otherwise the pickers' current dates are stored and the pickers are enabled.
     * Either way the cached images are invalidated and locked page counts are refreshed.
     */
    private void updateTimeRange() {
        boolean betweenTasks = getBoolean("timeRange"); //$NON-NLS-1$
        allTasksRadio.setSelection(!betweenTasks);
        tasksBetweenRadio.setSelection(betweenTasks);
        if (!betweenTasks) {
            getSettings().put("startTime", //$NON-NLS-1$
                    minTime.getTimeInMillis());
            getSettings().put("endTime", //$NON-NLS-1$
                    maxTime.getTimeInMillis());
            startDatePicker.setEnabled(false);
            endDatePicker.setEnabled(false);
        } else {
            getSettings().put("startTime", //$NON-NLS-1$
                    startDatePicker.getSelectedDate().getTimeInMillis());
            getSettings().put("endTime", //$NON-NLS-1$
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
     * A missing or unreadable orientation defaults to 2, and every code other than 1 counts as
     * landscape.
     */
    private void updateOrientation() {
        int orientation = getInteger("orientation", 2); //$NON-NLS-1$
        boolean landscape = orientation != 1;
        landscapeRadio.setSelection(landscape);
        portraitRadio.setSelection(!landscape);
    }

    private void updateBackgroundImage() {
        int orientation = getInteger("orientation", 2); //$NON-NLS-1$
        boolean landscape = orientation != 1;
        // Landscape uses a 289 by 204 preferred size and portrait the same two numbers swapped.
        int x = landscape ? 289 : 204;
        int y = landscape ? 204 : 289;
        viewer.updateBackgroundImageComposite(true, landscape);
        viewer.updateBackgroundImage();
        viewer.setPrefSize(new Point(x, y));
        viewer.initPreviewImageRatio();
    }

    /**
     * Brings one header or footer section in line with the settings: it checks the stored
     * alignment's button, updates the text field unless the user is typing in it, and passes text,
     * alignment and the raw font string (null when none is stored) to the viewer's overlay.
     */
    private void updateHFSectionAndPreview(String textKey, String textDefault,
            String alignKey, String alignDefault, int alignGcValue,
            String fontKey) {
        String text = getString(textKey, textDefault);
        String align = getString(alignKey, alignDefault);

        IAction[] actions = getActions(alignKey);
        if (actions != null) {
            for (IAction action : actions) {
                // The cast holds because addActions is only called with AlignAction instances.
                action.setChecked(((AlignAction) action).value.equals(align));
            }
        }
        if (!modifyingText) {
            if ("headerText".equals(textKey)) { //$NON-NLS-1$
                header.setText(text);
            } else if ("footerText".equals(textKey)) { //$NON-NLS-1$
                if (!footer.getText().equals(text))
                    footer.setText(text);
            }
        }

        String fontString = getString(fontKey, null);
        Font font = null;
        if (fontString != null) {
            font = FontUtils.getFont(fontString);
        }
        if (font == null) {
            font = Display.getCurrent().getSystemFont();
        }

        if (viewer != null) {
            if ("headerText".equals(textKey)) { //$NON-NLS-1$
                viewer.updateHeaderPreview(text, align, alignGcValue,
                        fontString);
            } else if ("footerText".equals(textKey)) { //$NON-NLS-1$
                viewer.updateFooterPreview(text, align, alignGcValue,
                        fontString);
            }
        }
    }

    private IAction[] getActions(String msg) {
        return actions == null ? null : actions.get(msg);
    }

    /**
     * Converts a spinner selection back to its decimal value. For example, 125 with two digits
     * gives 1.25. A null or disposed spinner yields 0.
     */
    private double getSnipperValue(Spinner spinner) {
        if (spinner == null || spinner.isDisposed())
            return 0;
        return spinner.getSelection() / Math.pow(10, spinner.getDigits());
    }

    /**
     * Returns defaultValue when the settings hold nothing under key.
     */
    private String getString(String key, String defaultValue) {
        String str = getSettings().get(key);
        return str == null ? defaultValue : str;
    }

    /**
     * Falls back to defaultValue when reading the stored number raises NumberFormatException.
     */
    private double getDouble(String key, double defaultValue) {
        try {
            return getSettings().getDouble(key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private int getInteger(String key, int defaultValue) {
        try {
            return getSettings().getInt(key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean getBoolean(String key) {
        return getSettings().getBoolean(key);
    }

    /**
     * Reverse lookup by identity: returns the key whose value is obj, or an empty string when none
     * matches.
     */
    private String getKey(Map<String, ?> maps, Object obj) {
        if (maps == null && obj == null) {
            return ""; //$NON-NLS-1$
        }
        for (Map.Entry<String, ?> entry : maps.entrySet()) {
            if (entry.getValue() == obj) {
                return entry.getKey();
            }
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Shows image, with an origin offset when one is given, and applies the state's title,
     * placement and colour. Does nothing once the viewer control is disposed.
     */
    private void updateViewer(Image image, PreviewState state,
            boolean largeImage, org.eclipse.draw2d.geometry.Point orgPoint) {
        if (viewer == null || viewer.getControl().isDisposed()) {
            return;
        }
        if (image != null && orgPoint != null)
            viewer.setImage(image, orgPoint.x, orgPoint.y);
        else
            viewer.setImage(image);
        viewer.setTitle(state.getTitle(image, largeImage));
        viewer.setTitlePlacement(state.getTitlePlacement());
        state.setColor(viewer.getControl());
        viewer.initPreviewImageRatio();
    }

    /**
     * The border bounds are set before the images are built. The creator's previous resources are
     * released before the new whole image and per-page images are created and handed to the
     * viewer.
     */
    private void createPreviewImage() {
        previewImageCreator = getPreviewImageCreator(Display.getCurrent());
        viewer.setImageBorderBounds(getImageBorderBounds());
        previewImageCreator.releaseResource();
        Image image = previewImageCreator.createPrintPreviewDetailedImage();
        viewer.setWholeImage(image);
        Image[] images = previewImageCreator.getSingleImages();
        viewer.setSingleImages(images);
    }

    /**
     * The creator is built once with the dialog's own settings object, so it reads the same keys
     * the controls write.
     */
    private GanttImageCreator getPreviewImageCreator(Display display) {
        if (previewImageCreator == null) {
            previewImageCreator = createPreviewImageCreator(display);
        }
        return previewImageCreator;
    }

    private GanttImageCreator createPreviewImageCreator(Display display) {
        IDialogSettings settings = getSettings();
        GanttImageCreator exporter = new GanttImageCreator(display, ganttViewer,
                settings);
        return exporter;
    }

    /**
     * Runs updateViewer directly when already on the display's thread. Otherwise it posts the call
     * there, because widgets may only be touched from the UI thread.
     */
    private void asyncUpdateViewer(Display display, final Image image,
            final PreviewState state, final boolean largeImage,
            final org.eclipse.draw2d.geometry.Point orgPoint) {
        if (Thread.currentThread() != display.getThread()) {
            display.asyncExec(new Runnable() {
                public void run() {
                    updateViewer(image, state, largeImage, orgPoint);
                }
            });
        } else {
            updateViewer(image, state, largeImage, orgPoint);
        }
    }

    public boolean close() {
        cancel();
        if (previewImageCreator != null) {
            previewImageCreator.dispose();
            previewImageCreator = null;
        }
        return super.close();
    }

    /**
     * Upper limit for pages across. ratio is the scale at which one page's printable height holds
     * exactly the chart header plus one row. At that scale the chart width w0 divided by the
     * printable width w1 gives the count. For example, h1 800 with header plus row 80 gives ratio
     * 10, and w0 2600 with w1 1300 gives 20 pages.
     */
    private int getMaxWidthPages() {
        TaskTreeHeaderViewer taskTreeHeaderViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel horizontalRangeModel = taskTreeHeaderViewer.getViewport()
                .getHorizontalRangeModel();
        // The task-tree column width is the visible end of the horizontal range (value plus
        // extent), rounded through ExportConstants with the viewer's widths support.
        int w = horizontalRangeModel.getValue()
                + horizontalRangeModel.getExtent();
        int leftWidth = ExportConstants.round(w, ganttViewer.getWidthsSupport());
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        long startTime = settings.getLong("startTime"); //$NON-NLS-1$
        long endTime = settings.getLong("endTime"); //$NON-NLS-1$
        int rightWidth = 0;
        // Timeline width is the pixel length of the stored range plus 100 pixels of blank space.
        // When start equals end, the width is 0 and only the task tree is counted.
        if (startTime != endTime)
            rightWidth = timelineModel
                    .getPixelsFromMillis(endTime - startTime) + 100; //Some blank space
        int w0 = leftWidth + rightWidth;
        int left = ExportConstants
                .toPixel(getDouble("leftMargin", 0.25)); //$NON-NLS-1$
        int right = ExportConstants
                .toPixel(getDouble("rightMargin", 0.25)); //$NON-NLS-1$
        int top = ExportConstants
                .toPixel(getDouble("topMargin", 0.25)); //$NON-NLS-1$
        int bottom = ExportConstants
                .toPixel(getDouble("bottomMargin", 0.25)); //$NON-NLS-1$
        int printHeaderHeight = PrintUtils.getHeaderHeight(settings, 120);
        int printBottomHeight = PrintUtils.getBottomHeight(settings, 120);
        int orientation = getInteger("orientation", 2); //$NON-NLS-1$
        // Code 2 gives a 1403 by 992 page, and any other code gives 992 by 1403. Margins,
        // converted to pixels, are subtracted on both axes, and the header and footer bands are
        // subtracted from the height.
        int perPageWidth = orientation == 2 ? 1403 : 992;
        int w1 = perPageWidth - left - right;
        int perPageHeight = orientation == 1 ? 1403 : 992;
        int h1 = perPageHeight - top - bottom - printHeaderHeight
                - printBottomHeight;
        double ratio = h1
                / (double) (ExportConstants.HEADER_HEIGHT
                        + ExportConstants.ITEM_HEIGHT);
        int sum = (int) (ratio * w0 / w1);
        return sum;
    }

    /**
     * Upper limit for pages down: at most one row per page, so the content height divided by the
     * row height. For example, 600 pixels of rows at 30 per row gives 20.
     */
    private int getMaxHeightPages() {
        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        int h0 = ((FreeformLayer) taskTreeViewer.getLayer(GEF.LAYER_CONTENTS))
                .getFreeformExtent().height;
        int sum = h0 / ExportConstants.ITEM_HEIGHT;
        return sum;
    }

    /**
     * Given a number of pages across, ratio1 scales the chart so its width w0 spans exactly that
     * many printable widths. Each page then shows h1/ratio1 chart pixels of height, from which the
     * header is subtracted and whole rows are kept. The page count is the content height divided
     * by that row height, rounded up.
     */
    private int getHeightPageByWidth(int widthPageNumber) {
        TaskTreeHeaderViewer taskTreeHeaderViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel horizontalRangeModel = taskTreeHeaderViewer.getViewport()
                .getHorizontalRangeModel();
        int w = horizontalRangeModel.getValue()
                + horizontalRangeModel.getExtent();
        int leftWidth = ExportConstants.round(w, ganttViewer.getWidthsSupport());
        // The header height is the task tree header canvas's current pixel height, repeated at the
        // top of every page.
        int headerHeight = taskTreeHeaderViewer.getCanvas().getSize().y;
        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        int contentHeight = ((FreeformLayer) taskTreeViewer
                .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        long startTime = settings.getLong("startTime"); //$NON-NLS-1$
        long endTime = settings.getLong("endTime"); //$NON-NLS-1$
        int rightWidth = 0;
        if (startTime != endTime)
            rightWidth = timelineModel
                    .getPixelsFromMillis(endTime - startTime) + 100;
        int w0 = leftWidth + rightWidth;
        int left = ExportConstants
                .toPixel(getDouble("leftMargin", 0.25)); //$NON-NLS-1$
        int right = ExportConstants
                .toPixel(getDouble("rightMargin", 0.25)); //$NON-NLS-1$
        int top = ExportConstants
                .toPixel(getDouble("topMargin", 0.25)); //$NON-NLS-1$
        int bottom = ExportConstants
                .toPixel(getDouble("bottomMargin", 0.25)); //$NON-NLS-1$
        int printHeaderHeight = PrintUtils.getHeaderHeight(settings, 120);
        int printBottomHeight = PrintUtils.getBottomHeight(settings, 120);
        int orientation = getInteger("orientation", 2); //$NON-NLS-1$
        int perPageWidth = orientation == 2 ? 1403 : 992;
        int w1 = perPageWidth - left - right;
        int perPageHeight = orientation == 1 ? 1403 : 992;
        int h1 = perPageHeight - top - bottom - printHeaderHeight
                - printBottomHeight;
        // Example: w1 1300, 2 pages and w0 2600 give ratio1 1.0. With h1 800, header 50 and rows
        // of 30, each page keeps 25 rows (750 pixels), so 2000 pixels of content needs 3 pages.
        double ratio1 = w1 * (double) widthPageNumber / w0;
        int h = (int) (h1 / ratio1);
        int line = (h - headerHeight) / ExportConstants.ITEM_HEIGHT;
        int h_per_page = headerHeight + line * ExportConstants.ITEM_HEIGHT;
        // Integer division plus the remainder test rounds the page count up, so a partial page of
        // rows counts as a full one.
        int result = contentHeight / (h_per_page - headerHeight);
        result = contentHeight % (h_per_page - headerHeight) == 0 ? result
                : result + 1;
        return result;
    }

    /**
     * Given a number of pages down, the first ratio2 spreads the content plus one header per page
     * evenly over that many printable heights. The row count is rounded up, and ratio2 is
     * recomputed for the resulting page height. The pages across are then the chart width divided
     * by the matching page width, rounded up.
     */
    private int getWidthPageByHeight(int heightPageNumber) {
        TaskTreeHeaderViewer taskTreeHeaderViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel horizontalRangeModel = taskTreeHeaderViewer.getViewport()
                .getHorizontalRangeModel();
        int w = horizontalRangeModel.getValue()
                + horizontalRangeModel.getExtent();
        int leftWidth = ExportConstants.round(w, ganttViewer.getWidthsSupport());
        int headerHeight = taskTreeHeaderViewer.getCanvas().getSize().y;
        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        int contentHeight = ((FreeformLayer) taskTreeViewer
                .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        long startTime = settings.getLong("startTime"); //$NON-NLS-1$
        long endTime = settings.getLong("endTime"); //$NON-NLS-1$
        int rightWidth = 0;
        if (startTime != endTime)
            rightWidth = timelineModel
                    .getPixelsFromMillis(endTime - startTime) + 100;
        int w0 = leftWidth + rightWidth;
        int left = ExportConstants
                .toPixel(getDouble("leftMargin", 0.25)); //$NON-NLS-1$
        int right = ExportConstants
                .toPixel(getDouble("rightMargin", 0.25)); //$NON-NLS-1$
        int top = ExportConstants
                .toPixel(getDouble("topMargin", 0.25)); //$NON-NLS-1$
        int bottom = ExportConstants
                .toPixel(getDouble("bottomMargin", 0.25)); //$NON-NLS-1$
        int printHeaderHeight = PrintUtils.getHeaderHeight(settings, 120);
        int printBottomHeight = PrintUtils.getBottomHeight(settings, 120);
        int orientation = getInteger("orientation", 2); //$NON-NLS-1$
        int perPageWidth = orientation == 2 ? 1403 : 992;
        int w1 = perPageWidth - left - right;
        int perPageHeight = orientation == 1 ? 1403 : 992;
        int h1 = perPageHeight - top - bottom - printHeaderHeight
                - printBottomHeight;
        // Example: content 2000, 2 pages and header 50 make each page about 1050 chart pixels
        // tall. That is 1000 of rows, which rounds up to 34 rows, so h_per_page is 1070.
        double ratio2 = h1 * (double) heightPageNumber
                / (contentHeight + heightPageNumber * headerHeight);
        int h = (int) (h1 / ratio2);
        int line = (h - headerHeight) / ExportConstants.ITEM_HEIGHT;
        line = (h - headerHeight) % ExportConstants.ITEM_HEIGHT == 0 ? line
                : line + 1;
        int h_per_page = headerHeight + line * ExportConstants.ITEM_HEIGHT;
        // Continuing the example with h1 800 and w1 1300: ratio2 is 800/1070, so a page covers
        // 1738 chart pixels across, and a w0 of 2600 needs 2 pages.
        ratio2 = h1 / (double) h_per_page;
        int pageWidth = (int) (w1 / ratio2);
        int result = w0 / pageWidth;
        result = w0 % pageWidth == 0 ? result : result + 1;
        return result;
    }

    /**
     * Computes the rectangle, in chart pixels, that one printed page covers: the offsets from the
     * left margin and from the top margin plus the header band, the printable width, and the
     * whole-row page height. These values are all divided by the scale chosen from the stored page
     * counts.
     */
    private Rectangle getImageBorderBounds() {
        TaskTreeHeaderViewer taskTreeHeaderViewer = ganttViewer
                .getTaskTreeHeaderViewer();
        RangeModel horizontalRangeModel = taskTreeHeaderViewer.getViewport()
                .getHorizontalRangeModel();
        int w = horizontalRangeModel.getValue()
                + horizontalRangeModel.getExtent();
        int leftWidth = ExportConstants.round(w, ganttViewer.getWidthsSupport());
        int headerHeight = taskTreeHeaderViewer.getCanvas().getSize().y;
        TaskTreeViewer taskTreeViewer = ganttViewer.getTaskTreeViewer();
        int contentHeight = ((FreeformLayer) taskTreeViewer
                .getLayer(GEF.LAYER_CONTENTS)).getFreeformExtent().height;
        TimelineModel timelineModel = ganttViewer.getEditDomain()
                .getTimelineModel();
        long startTime = settings.getLong("startTime"); //$NON-NLS-1$
        long endTime = settings.getLong("endTime"); //$NON-NLS-1$
        int rightWidth = 0;
        if (startTime != endTime)
            rightWidth = timelineModel
                    .getPixelsFromMillis(endTime - startTime) + 100;
        int w0 = leftWidth + rightWidth;
        int left = ExportConstants
                .toPixel(getDouble("leftMargin", 0.25)); //$NON-NLS-1$
        int right = ExportConstants
                .toPixel(getDouble("rightMargin", 0.25)); //$NON-NLS-1$
        int top = ExportConstants
                .toPixel(getDouble("topMargin", 0.25)); //$NON-NLS-1$
        int bottom = ExportConstants
                .toPixel(getDouble("bottomMargin", 0.25)); //$NON-NLS-1$
        int printHeaderHeight = PrintUtils.getHeaderHeight(settings, 120);
        int printBottomHeight = PrintUtils.getBottomHeight(settings, 120);
        int orientation = getInteger("orientation", 2); //$NON-NLS-1$
        int perPageWidth = orientation == 2 ? 1403 : 992;
        int w1 = perPageWidth - left - right;
        int perPageHeight = orientation == 1 ? 1403 : 992;
        int h1 = perPageHeight - top - bottom - printHeaderHeight
                - printBottomHeight;
        int widthPageNumber = getInteger("widthPages", 1); //$NON-NLS-1$
        int heightPageNumber = getInteger("heightPages", 1); //$NON-NLS-1$
        boolean isAspectRatio = settings
                .getBoolean("aspectRatioLocked"); //$NON-NLS-1$
        // Inverted like elsewhere: the stored "fillHeight" false means the width drove the counts,
        // so the scale is taken from the width.
        boolean fillWidth = !settings.getBoolean("fillHeight"); //$NON-NLS-1$

        // without a locked aspect ratio, fill the direction with the smaller scale
        if (!isAspectRatio) {
            // Without the lock, both candidate scales are computed: width-driven ratio1, and
            // height-driven ratio2 after rounding up the rows. The smaller one is chosen, so the
            // chart fits within both stored page counts.
            double ratio1 = w1 * (double) widthPageNumber / w0;
            double ratio2 = h1 * (double) heightPageNumber
                    / (contentHeight + heightPageNumber * headerHeight);
            int h = (int) (h1 / ratio2);
            int line = (h - headerHeight) / ExportConstants.ITEM_HEIGHT;
            line = (h - headerHeight) % ExportConstants.ITEM_HEIGHT == 0
                    ? line
                    : line + 1;
            int h_per_page = headerHeight + line * ExportConstants.ITEM_HEIGHT;
            ratio2 = h1 / (double) h_per_page;
            fillWidth = ratio1 <= ratio2;
        }
        int w_pages = widthPageNumber;
        int h_pages = heightPageNumber;
        double ratio;
        int h_per_page;
        // Width-driven scale: the page height keeps only whole rows below the header, as in
        // getHeightPageByWidth.
        if (fillWidth) {
            ratio = w1 * (double) widthPageNumber / w0;
            int h = (int) (h1 / ratio);
            int line = (h - headerHeight) / ExportConstants.ITEM_HEIGHT;
            h_per_page = headerHeight + line * ExportConstants.ITEM_HEIGHT;
            h_pages = contentHeight / (h_per_page - headerHeight);
            h_pages = contentHeight % (h_per_page - headerHeight) == 0
                    ? h_pages
                    : h_pages + 1;
        } else {
            // Height-driven scale: the rows are rounded up and the scale is recomputed from the
            // resulting page height, as in getWidthPageByHeight.
            ratio = h1 * (double) heightPageNumber
                    / (contentHeight + heightPageNumber * headerHeight);
            int h = (int) (h1 / ratio);
            int line = (h - headerHeight) / ExportConstants.ITEM_HEIGHT;
            line = (h - headerHeight) % ExportConstants.ITEM_HEIGHT == 0
                    ? line
                    : line + 1;
            h_per_page = headerHeight + line * ExportConstants.ITEM_HEIGHT;
            ratio = h1 / (double) h_per_page;
            int pageWidth = (int) (w1 / ratio);
            w_pages = w0 / pageWidth;
            w_pages = w0 % pageWidth == 0 ? w_pages : w_pages + 1;
        }
        // Example with ratio 1.0, a left margin of 30, a top margin of 30 and a printHeaderHeight
        // of 120: the rectangle starts at x 30 and y 150, is w1 wide and h_per_page tall.
        int draw_width = (int) (w1 / ratio);
        int x = (int) (left / ratio);
        int y = (int) ((top + printHeaderHeight) / ratio);
        return new Rectangle(x, y, draw_width, h_per_page);
    }

}
