/*
 * Shared keys for the audio-notes topic extension: its id, the recording attribute, the child tags
 * written when recording stops, and the event types dispatched on topics.
 */
package org.fenbevo.ui.internal.audionotes;

public class AudioNotesConstants {

    public static final String TOPIC_EXT_PROVIDER = "org.fenbevo.ui.audionotes"; //$NON-NLS-1$

    public static final String ATT_RECORDING = "recording"; //$NON-NLS-1$

    public static final String TAG_RECORD_TIME = "record-time"; //$NON-NLS-1$

    public static final String TAG_DURATION = "duration"; //$NON-NLS-1$

    public static final String TAG_FILE_SIZE = "file-size"; //$NON-NLS-1$

    public static final String AudioNotesRecorded = "org.fenbevo.core.event.audioNotesRecorded"; //$NON-NLS-1$

    public static final String AudioNotesModify = "org.fenbevo.core.event.audioNotesModify"; //$NON-NLS-1$

    /**
     * Same ", " that separates time from date in the record-time text.
     */
    static final String RECORD_TIME_SPLITER = ", "; //$NON-NLS-1$

}
