/*
 * Holds the user-visible Gantt texts as public static String fields that the Eclipse NLS mechanism
 * fills from a properties bundle when the class is first loaded. Other code reads the fields
 * directly; GanttDialogPart, for example, uses GanttView_DefaultText for its placeholder label.
 * Each field's name is its lookup key, so a field renamed without renaming the key in the bundle
 * no longer gets its text. Adding a text needs both a field here and a matching key in every
 * locale file of the bundle. The fields are not final because NLS assigns them by reflection.
 */
package org.fenbevo.ui.gantt;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives access to initializeMessages; the class only carries static data and is
 * never instantiated.
 */
public class GanttMessages extends NLS {
    /**
     * Base name of the bundle, which NLS resolves to a properties file under the
     * org/fenbevo/ui/gantt package path, with locale-specific variants chosen by the current
     * locale.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.gantt.messages"; //$NON-NLS-1$

    /**
     * Each field is assigned in the static initializer when the class loads, so any code that
     * reads a field sees the value from the bundle rather than the default null.
     */
    public static String AddPreciseTimeAction_text;
    public static String AddPreciseTimeAction_tooltip;
    public static String Command_ChangeDates;
    public static String Command_ClearTaskInfo;
    public static String SelectTime_text;
    public static String GanttView_DefaultText;
    public static String TaskBarDependencyAnchorsFeedback_CircularDependencies_warning;
    public static String TaskBarDependencyAnchorsFeedback_DuplicatedDependency_warning;
    public static String TaskBarDependencyAnchorsFeedback_InvalidDependencyDialog_windowTitle;
    public static String TaskBarToolTipFeedback_Completion_pattern;
    public static String TimelineView_Hours;
    public static String TimelineView_Days;
    public static String TimelineView_DaysOfWeek;
    public static String TimelineView_Weeks;
    public static String TimelineView_Months;
    public static String TimelineView_Timeline;
    public static String EndDate_label;
    public static String StartDate_label;
    public static String ExportToImage_timeSet;
    public static String ExportToImage_warning;
    public static String ExportToImage_warningTitle1;
    public static String ExportToImage_warningTitle2;
    public static String ExportToImagePage;
    /**
     * Print and export texts are kept as separate keys per dialog and wizard, even where wording
     * may overlap, so each screen can be translated on its own.
     */
    public static String PrintGanttChart_ActionName;
    public static String PrintGanttChart_jobName;
    public static String ResetAction_text;
    public static String ResetAction_tooltip;
    public static String PrintGantt_Preview_jobName;
    public static String PrintGanttDialog_description;
    public static String ImageExportPage_description;
    public static String GanttView_AllTopics_text;
    public static String GanttView_TasksOnly_text;
    public static String GanttView_TasksOnlyFlat_text;
    public static String GanttViewer_Export_To_Image;
    public static String GanttViewer_Menu_Export_To_PDF;
    public static String GanttViewer_Menu_Export_To_Project;
    public static String GanttViewer_Menu_Print;
    public static String ExportToImageWizard_AllTopics_text;
    public static String ExportToImageWizard_TasksBetween_text;
    public static String ExportToImageWizard_and_text;
    public static String ExportToImageWizard_InvalidValue_text;
    public static String ExportToImageWizard_InvalidSmall_text;
    public static String ExportToImageWizard_InvalidBig_text;
    public static String ExportToImageWizard_Error_text;
    public static String ExportToImageWizard_Error_message;
    public static String ExportToPdfWizard_Exporting_Gantt_To_PDF_Action;
    public static String GanttPrintClient_TaskStart_text;
    public static String GanttPrintClient_InvalidMargin_text;
    public static String GanttPrintClient_InvalidMargin_message;
    public static String PrintGanttSetupDialog_Generating_text;
    public static String PrintGanttSetupDialog_Generated_text;
    public static String PrintGanttSetupDialog_Failed_text;
    public static String PrintGanttSetupDialog_Large_text;
    public static String PrintGanttSetupDialog_DateRange_text;
    public static String PrintGanttSetupDialog_AllTasks_text;
    public static String PrintGanttSetupDialog_Orientation_text;
    public static String PrintGanttSetupDialog_Margin_text;
    public static String PrintGanttSetupDialog_Pages_text;
    public static String PrintGanttSetupDialog_Horizontal_text;
    public static String PrintGanttSetupDialog_Vertical_text;
    public static String PrintGanttSetupDialog_Paging_text;
    public static String PrintGanttSetupDialog_PageNumber_text;
    public static String PrintGanttSetupDialog_item0_text;
    public static String PrintGanttSetupDialog_item1_text;
    public static String PrintGanttSetupDialog_item2_text;
    public static String TaskTree_Task;
    public static String TaskTree_Start;
    public static String TaskTree_End;
    public static String TaskTree_Assignee;
    public static String TaskTree_Priority;
    public static String TaskTree_Progress;

    /**
     * Twelve month names, each its own key so translators can supply full localized forms
     * independently of any Java locale data.
     */
    public static String Timeline_January;
    public static String Timeline_February;
    public static String Timeline_March;
    public static String Timeline_April;
    public static String Timeline_May;
    public static String Timeline_June;
    public static String Timeline_July;
    public static String Timeline_August;
    public static String Timeline_September;
    public static String Timeline_October;
    public static String Timeline_November;
    public static String Timeline_December;

    /**
     * Seven weekday names; Timeline_Saturaday is the key as written and must match the bundle key
     * character for character to receive its value.
     */
    public static String Timeline_Sunday;
    public static String Timeline_Monday;
    public static String Timeline_Tuesday;
    public static String Timeline_Wednesday;
    public static String Timeline_Thursday;
    public static String Timeline_Friday;
    public static String Timeline_Saturaday;

    /**
     * Texts of the export wizard; they are loaded from the same bundle as every other field in
     * this class.
     */
    public static String ExportWizard_Generating_text;
    public static String ExportWizard_Failed_text;
    public static String ExportWizard_ExportDirectly_text;
    public static String ExportWizard_ContentLarge_text;
    public static String ExportWizard_GenerateContent_text;
    public static String ExportWizard_Generated_text;
    public static String ExportWizard_GeneratePdf_text;
    public static String ExportWizard_ExportToPdf_message;
    public static String ExportWizard_PageSize;
    public static String ExportWizard_DateRange;
    public static String ExportWizard_AllTasks;
    public static String ExportWizard_Orientation;
    public static String ExportWizard_Pages;
    public static String ExportWizard_Horizontal;
    public static String ExportWizard_Vertical;
    public static String ExportWizard_OptimalPagingEffect;
    public static String ExportWizard_TasksBetween;

    public static String ExportWizard_and;

    public static String ExportWizard_InvalidValue_text;
    public static String ExportWizard_InvalidSmall_message;
    public static String ExportWizard_InvalidBig_message;
    public static String ExportWizard_Confirm_text;
    public static String ExportWizard_Confirm_message;
    public static String ExportWizard_Error_text;
    public static String ExportWizard_Error_message;

    public static String ExportWizard_FileFormat_PDF;

    public static String ExportWizard_Window_Title;

    public static String GanttExport_ExportingGantt;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, GanttMessages.class);
    }

    /**
     * The private constructor prevents instances; all access goes through the static fields filled
     * by the static initializer above.
     */
    private GanttMessages() {
    }
}
