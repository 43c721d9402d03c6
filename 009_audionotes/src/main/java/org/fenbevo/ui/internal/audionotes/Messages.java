/*
 * Holds the localized strings of the audio notes UI as public static fields that NLS fills from a
 * properties bundle when the class loads. Each field name is looked up as a key in that bundle,
 * and callers read the fields directly or pass them to NLS.bind.
 */
package org.fenbevo.ui.internal.audionotes;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle; its keys must match the field names below.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.audionotes.messages"; //$NON-NLS-1$

    /**
     * Label given to StartRecordingCommand.
     */
    public static String Command_Record;

    /**
     * Pattern bound with one argument, the count of existing audio topics plus one, to title a new
     * recording topic.
     */
    public static String AudioTitle;

    public static String StopRecordingAction_toolTip;

    public static String StartPlayingAction_toolTip;

    public static String StopPlayingAction_toolTip;

    public static String SelectTopic;

    public static String RecordButton_toolTip;

    public static String StopRecordingButton_toolTip;

    public static String StopPlayingButton_toolTip;

    public static String PlayAction_text;

    public static String PlayAction_toolTip;

    public static String RecordAction_text;

    public static String Property_Topic;

    public static String Property_Label;

    public static String Property_RecordTime;

    public static String Property_StartTime;

    public static String Property_Duration;

    public static String Property_FileSize;

    public static String NoAudioNotes_title;

    public static String NoAudioNotes_message;

    public static String AudioDeviceNotAvailable;

    public static String AudioNotesInfoItem_ViewAction_label;

    public static String AudioNotesInfoItem_SaveAction_label;

    public static String AudioNotesInfoItem_DeleteAction_label;

    public static String DeleteAudioNotesCommand_label;

    public static String AudioNotesDialog_Button_Stop;

    public static String AudioNotesDialog_Button_Start;

    public static String AudioNotesDialog_Message;

    public static String AudioNotesDialog_title;

    public static String AudioNotesDialog_Title;

    public static String AudioNotesPropertiesDialog_Button_New_Audio;

    public static String AudioNotesPropertiesDialog_Title;

    public static String AudioNotesViewerPage_Duration_Label;

    public static String AudioNotesViewerPage_Image_Label;

    public static String AudioNotesViewerPage_Main_Label;

    public static String AudioNotesViewerPage_Secondary_Label;

    public static String AudioNotesViewerPage_Size_Label;

    /**
     * Title of the recording dialog's shell. AudioNotesDialog_Title and AudioNotesDialog_title
     * differ only in case, and each is a separate key.
     */
    public static String InsertAudioNotesDialog_Title;

    public static String AudioNotesDialog_RightLabel_mp3;

    public static String AudioNotesViewerPage_Image_Label_Pause;

    public static String InvalidSelectionPage_content;

    public static String RecordFailPage_title;

    public static String RecordFailPage_content;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so the class serves only as a holder of static fields.
     */
    private Messages() {
    }
}
