/*
 * Holds the localized strings of the Gantt PDF export. When the class loads, its static
 * initializer asks NLS to fill each public static String field from the messages bundle entry
 * whose key matches the field's name. Other code reads the fields directly, for example the
 * progress task title shown while pages are exported.
 */
package org.fenbevo.ui.gantt.exports.vector;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.gantt.exports.vector.messages"; //$NON-NLS-1$

    private Messages() {
    }

    static {
        // Runs once when the class loads, so the fields are filled before any code reads them.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    public static String ExportToPdfWizard_Exporting_Gantt_to_PDF_Action;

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

    /**
     * Title passed to the progress monitor when the page loop begins.
     */
    public static String GanttExport_ExportingGantt;

}
