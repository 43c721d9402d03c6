/*
 * Holds localized UI strings for the presentation package. The static block calls
 * NLS.initializeMessages, which assigns each public static String field the bundle entry whose key
 * equals the field name. Callers read the fields directly, for example PresentationMenuService
 * binds a zoom percentage into Zoom_toolTip with NLS.bind.
 */
package org.fenbevo.ui.internal.presentation;

import org.eclipse.osgi.util.NLS;

public class PresentationMessages extends NLS {
    /**
     * Base name of the properties bundle, resolved through this class's class loader.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.presentation.messages"; //$NON-NLS-1$
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, PresentationMessages.class);
    }
    /**
     * The private constructor prevents instances; all access goes through the static fields.
     */
    private PresentationMessages() {
    }
    /**
     * The fields must stay public, static and non-final so that NLS can assign them, and renaming
     * a field requires renaming its bundle key as well.
     */
    public static String Quit_text;
    public static String GoInto_toolTip;
    public static String GoNext_toolTip;
    public static String Light_toolTip;
    public static String Quit_toolTip;
    public static String ShowSidebar_toolTip;
    /**
     * Bound with one argument, the zoom percentage string, so its text needs a {0} placeholder.
     */
    public static String Zoom_toolTip;
    public static String Slider_barTip;

    public static String Outline_title;
    public static String Filter_title;
    public static String AudioNotes_title;

    public static String CheckStartupPresentation_jobName;
    public static String HideSidebar_text;
    public static String ShowPresentationAction_name;
    public static String Story;
    public static String Play_label;
    public static String PresentationStoryEditCover_exportStoryPPT_actionText;
    public static String PresentationStoryEditCover_createStory_actionText;
    public static String PresentationStoryEditCover_esc_tootip_label;
    public static String PresentationStoryEditCover_exit_hyperlink_label;
    public static String PresentationStoryEditCover_Menu_Delete;
    public static String PresentationStoryEditCover_Menu_Rename;
    public static String PresentationStoryEditCover_Tip_Add_Slide;
    public static String PresentationStoryEditCover_Tip_Esc_Message;
    public static String PresentationStoryEditCover_Tip_Message;
    public static String PresentationStoryEditCover_Tip_Paly_Story;
    public static String PresentationStoryEditCover_Tip_Quit_Story;
    public static String PresentationStoryEditCover_Tip_Refresh_Slide;
    public static String PresentationStoryEditCover_Tip_Select_Message;
    public static String PresentationStoryGalleryViewer_Command_Move_Slide;
    public static String Done_label;
    public static String AddSlide_label;
    public static String EditSlide_label;
    public static String ApplySlide_label;
    public static String ExitPreview_label;
    public static String Cancel_label;
    public static String ControlWrapper_Button_Exit;
    public static String ControlWrapper_Button_Go_back;
    public static String ControlWrapper_Button_Go_forwoard;
    public static String Rename_label;
    public static String Delete_label;
    public static String Refresh_label;
    public static String DeleteConfirm_message;
    public static String SlideDuplicate_label;
    public static String SlideDelete_label;
    public static String RefreshSlidesConfirm_message;
    public static String PptExportPage_currentStoryRadio_text;
    public static String PptExportPage_allStoriesRadio_text;
    public static String PptExportWizard_noSlideErrorTip_text;
}
