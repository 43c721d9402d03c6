/*
 * Holds the localized strings for task info. Each public static field is filled by
 * NLS.initializeMessages, which matches field names to keys in the BUNDLE_NAME properties bundle
 * when the class is first loaded. The fields are grouped by prefix: labels, texts, command names,
 * dependency dialog and viewer strings, duration patterns, people page strings, and month names.
 * Other classes read the fields directly, for example ShowTaskInfoAction_name and the month
 * fields. Renaming a field therefore requires the same change to the key in every properties file
 * of the bundle.
 */
package org.fenbevo.ui.internal.taskinfo;

import org.eclipse.osgi.util.NLS;

public class TaskMessages extends NLS {

    /**
     * The base name of the bundle. NLS resolves locale variants of the properties file from this
     * name.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.taskinfo.messages";//$NON-NLS-1$

    /**
     * The names ending in "_pattern" hold pattern text, not plain labels.
     */
    public static String TaskName_pattern;

    public static String TaskName_NoTask;

    public static String StartDate_label;

    public static String EditableValueViewer_EditLink_text;

    public static String EndDate_label;

    public static String Progress_label;

    public static String Priority_label;

    public static String CheckPoint_label;

    public static String SelectTime_text;

    public static String EnterProgress_text;

    public static String SelectPriority_text;

    public static String NoDate_text;

    public static String NoneProgress_text;

    public static String NonePriority_text;

    public static String GanttLink_text;

    public static String ClearAll_text;

    public static String GoBack_text;

    public static String ActivateDurationCommand_label;

    public static String AssignedTo_label;

    public static String EnterAssignCombo_text;

    public static String NoneAssignCombo_text;

    public static String Add_Saved_Assignee_label;

    public static String TimePicker_Date_label;

    public static String TimePicker_Time_label;

    public static String TimePicker_Today_text;

    public static String TimePicker_None_text;

    /**
     * The Command_ prefixed strings come next.
     */
    public static String Command_ModifyAssignee;

    public static String Command_ModifyStartDate;

    public static String Command_ModifyEndDate;

    public static String Command_ModifyPriority;

    public static String Command_ModifyCheckPoint;

    public static String Command_ModifyProgress;

    public static String Command_ModifyDependency;

    public static String Command_ClearTaskInfo;

    public static String Command_AddDependency;

    public static String Command_RemoveDependency;

    public static String Command_ChangeDependency;

    public static String Command_ChangePredecessor;

    public static String Command_ChangeDependencyType;

    public static String ShowTaskInfoAction_name;

    public static String RemoveAction_RemoveTime;

    public static String RemoveAction_RemoveDate;

    public static String DeactivateDurationCommand_label;

    public static String Dependency_FS_label;

    public static String Dependency_SF_label;

    public static String Dependency_SS_label;

    public static String Dependency_FF_label;

    public static String Dependency_UnknownType;

    /**
     * The DependencyEditDialog strings include the window titles, field labels, and the warnings
     * for each rejected predecessor or dependency type choice.
     */
    public static String DependencyEditDialog_AddDependency_windowTitle;

    public static String DependencyEditDialog_ChoosePredecessorAndDependencyType_dialogMessage;

    public static String DependencyEditDialog_CircularDependencies_warning;

    public static String DependencyEditDialog_DependencyType_label;

    public static String DependencyEditDialog_Description_label;

    /**
     * There is one description pattern for each dependency type: FF, FS, SF and SS, matching the
     * four Dependency_*_label fields above.
     */
    public static String DependencyEditDialog_DescriptionPattern_FF;

    public static String DependencyEditDialog_DescriptionPattern_FS;

    public static String DependencyEditDialog_DescriptionPattern_SF;

    public static String DependencyEditDialog_DescriptionPattern_SS;

    public static String DependencyEditDialog_DuplicatedDependency_warning;

    public static String DependencyEditDialog_EditDependency_windowTitle;

    public static String DependencyEditDialog_FilterJob_jobName;

    public static String DependencyEditDialog_FilteringTasks_name;

    public static String DependencyEditDialog_InvalidPredecessor_warning;

    public static String DependencyEditDialog_NoDependencyTypeChosen_warning;

    public static String DependencyEditDialog_NoPredecessorChosen_warning;

    public static String DependencyEditDialog_Predecessor_label;

    public static String DependencyEditDialog_PredecessorSameAsSuccessor_warning;

    public static String DependencyEditDialog_Remove_buttonText;

    public static String AddDependency_text;

    public static String AddDependency_toolTip;

    public static String AddPreciseTimeAction_text;

    public static String AddPreciseTimeAction_toolTip;

    public static String ArrageAssigneeDialog_Message;

    public static String ArrageAssigneeDialog_Title;

    public static String RemoveDateInfoAction_text;

    public static String RemoveDateInfoAction_toolTip;

    public static String RemoveDependency_text;

    public static String RemoveDependency_toolTip;

    public static String ResetTaskDurationCommand_label;

    public static String ViewPredecessor_text;

    public static String ViewPredecessor_toolTip;

    public static String Dependencies_label;

    public static String DependencyViewer_InvalidDependency_toolTip;

    public static String DependencyViewer_ConfirmDeleteInvalidDependency_message;

    public static String DependencyViewer_ConfirmDeleteInvalidDependency_windowTitle;

    public static String DependencyViewer_PredecessorColumn_text;

    public static String DependencyViewer_TypeColumn_text;

    public static String DependencyViewer_NoPredecessor;

    public static String Duration_label;

    public static String DurationDays_label;

    /**
     * These are the duration format patterns for days, full, and hours.
     */
    public static String DurationDaysFormat_pattern;

    public static String DurationFullFormat_pattern;

    public static String DurationHours_label;

    public static String DurationHoursFormat_pattern;

    public static String ModifyTaskDurationCommand_label;

    /**
     * The PeoPlePage_title field name has a different capitalisation from the other PeoplePage
     * fields, and its properties key must match that spelling exactly.
     */
    public static String PeoPlePage_title;

    public static String PeoplePage_message;

    public static String PeoplePage_Assignees_label;

    public static String PeoplePage_AddAssignee_text;

    public static String PeoplePage_RemoveAssignee_text;

    public static String PeoplePage_RenameAssignee_text;

    public static String PeoplePage_DefaultAssigneeName;

    /**
     * TaskInfoItemContributor reads these twelve fields in this order into an array indexed by
     * Calendar.MONTH, so their order in that array must stay January to December.
     */
    public static String TaskInfoItemContributor_January;

    public static String TaskInfoItemContributor_February;

    public static String TaskInfoItemContributor_March;

    public static String TaskInfoItemContributor_April;

    public static String TaskInfoItemContributor_May;

    public static String TaskInfoItemContributor_June;

    public static String TaskInfoItemContributor_July;

    /**
     * The field name is spelled TaskInfoItemContributor_Auguest, and the properties key must use
     * that same spelling to be found.
     */
    public static String TaskInfoItemContributor_Auguest;

    public static String TaskInfoItemContributor_September;

    public static String TaskInfoItemContributor_October;

    public static String TaskInfoItemContributor_November;

    public static String TaskInfoItemContributor_December;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, TaskMessages.class);
    }

    /**
     * The private constructor means the class is used only through its static fields.
     */
    private TaskMessages() {
    }
}
