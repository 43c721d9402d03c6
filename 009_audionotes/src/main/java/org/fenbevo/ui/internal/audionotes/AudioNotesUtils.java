/*
 * Static helpers that read audio-note metadata from a topic and format it for display. The audio
 * entry is found by taking the first "file-entry" resource reference of the extension and
 * resolving its id through the owning workbook's manifest. The duration, record-time and file-size
 * getters each return the text of the first child element with that name, or null. The formatters
 * parse numeric strings and return the input unchanged when parsing fails; formatTitle builds a
 * title from the agent's state.
 */
package org.fenbevo.ui.internal.audionotes;

import java.util.List;

import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.ui.util.TextFormatter;

/**
 * Reads audio-note data stored under the topic extension "org.fenbevo.ui.audionotes".
 */
public class AudioNotesUtils {

    /**
     * Returns the id of the first "file-entry" reference whose id is non-null, skipping references
     * of other types; returns null if there is no extension or no match. topic must not be null.
     */
    public static String getAudioEntryPath(ITopic topic) {
        ITopicExtension extension = topic
                .getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        if (extension != null) {
            List<IResourceRef> resourceRefs = extension.getResourceRefs();
            if (!resourceRefs.isEmpty()) {
                for (IResourceRef ref : resourceRefs) {
                    if ("file-entry".equals(ref.getType())) { //$NON-NLS-1$
                        String entryPath = ref.getResourceId();
                        if (entryPath != null)
                            return entryPath;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the topic has no audio entry path; otherwise it returns whatever the
     * manifest lookup gives for that path.
     */
    public static IFileEntry getAudioEntry(ITopic topic) {
        String entryPath = getAudioEntryPath(topic);
        if (entryPath != null) {
            return topic.getOwnedWorkbook().getManifest()
                    .getFileEntry(entryPath);
        }
        return null;
    }

    /**
     * Find and return duration , if not , null
     */
    public static String getDuration(ITopic topic) {
        // A null topic yields null here, while getRecordTime dereferences the topic without a
        // check.
        if (topic == null)
            return null;
        ITopicExtension ext = topic
                .getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        if (ext == null)
            return null;
        ITopicExtensionElement content = ext.getContent();
        List<ITopicExtensionElement> c = content
                .getChildren("duration"); //$NON-NLS-1$
        if (!c.isEmpty()) {
            return c.get(0).getTextContent();
        }
        return null;
    }

    /**
     * Find and return record time , if not , null
     */
    public static String getRecordTime(ITopic topic) {
        ITopicExtension ext = topic
                .getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        if (ext == null)
            return null;
        ITopicExtensionElement content = ext.getContent();
        List<ITopicExtensionElement> c = content
                .getChildren("record-time"); //$NON-NLS-1$
        if (!c.isEmpty()) {
            return c.get(0).getTextContent();
        }
        return null;
    }

    /**
     * Find and return file size , if not , null
     * 
     * @return file size (bytes)
     */
    public static String getFileSize(ITopic topic) {
        if (topic != null) {
            ITopicExtension ext = topic
                    .getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
            if (ext == null)
                return null;
            ITopicExtensionElement content = ext.getContent();
            List<ITopicExtensionElement> c = content
                    .getChildren("file-size"); //$NON-NLS-1$
            if (!c.isEmpty()) {
                return c.get(0).getTextContent();
            }
        }
        return null;
    }

    /**
     * Long.parseLong throws NumberFormatException for both null and non-numeric text, so in either
     * case the original string is returned as it is.
     */
    public static String formatFileSize(final String size) {
        try {
            final long value = Long.parseLong(size);
            return TextFormatter.toFileSize(value);
        } catch (NumberFormatException e) {
        }
        return size;
    }

    public static String formatTime(String mseconds) {
        try {
            long m = Long.parseLong(mseconds);
            return formatTime(m);
        } catch (NumberFormatException e) {
        }
        return mseconds;
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, so s=5, m=62%60=2 and h=1, producing "01:02:05"; 125,000
     * ms stays below an hour and gives "02:05".
     */
    public static String formatTime(long mseconds) {
        long s = (mseconds / 1000) % 60;
        long m = (mseconds / 1000 / 60) % 60;
        // The hour field appears only from 3600 whole seconds upward; below that, minutes range
        // from 0 to 59.
        if (mseconds / 1000 >= 3600) {
            long h = (mseconds / 1000 / 3600);
            return String.format("%02d:%02d:%02d", h, m, s); //$NON-NLS-1$
        }
        return String.format("%02d:%02d", m, s); //$NON-NLS-1$
    }

    /**
     * While the agent is recording or playing, the title uses the agent's current topic (when it
     * has one) and always tries to show the parent; otherwise the parent is shown only if
     * hasAudioNotes is true. A topic without a parent gets only its own title, and a null topic
     * gives Messages.SelectTopic.
     */
    public static String formatTitle(ITopic topic, boolean hasAudioNotes) {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        boolean showParent;
        if (agent.isRecording() || agent.isPlaying()) {
            showParent = true;
            ITopic currentTopic = agent.getCurrentTopic();
            if (currentTopic != null)
                topic = currentTopic;
        } else {
            showParent = hasAudioNotes;
        }
        if (topic != null) {
            if (showParent) {
                ITopic parent = topic.getParent();
                if (parent != null) {
                    return String.format("%s - %s", //$NON-NLS-1$
                            TextFormatter.removeNewLineCharacter(parent
                                    .getTitleText()),
                            TextFormatter.removeNewLineCharacter(topic
                                    .getTitleText()));
                }
            }
            return TextFormatter.removeNewLineCharacter(topic.getTitleText());
        }
        return Messages.SelectTopic;
    }

}
