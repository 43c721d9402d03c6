/*
 * Adds audio-note behavior to mind-map topics that carry the audio-notes extension. It supplies an
 * icon action chosen from the extension's state and the shared AudioNotesAgent, a tooltip built
 * from record time, duration and file size, and a popup menu to view, save or delete the notes.
 * For each topic part, topicActivated registers an agent listener that refreshes the part and
 * caches it under CACHE_AUDIO_LISTENER; topicDeactivated takes that cached listener back and
 * unregisters it, so the two calls must come in pairs. Core events for recorded and modified notes
 * also refresh the part. Saving copies the workbook entry named by the extension's first usable
 * "file-entry" reference to a file the user picks.
 */
package org.fenbevo.ui.internal.audionotes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.dialogs.DialogMessages;
import org.fenbevo.ui.mindmap.AbstractInfoItemContributor;
import org.fenbevo.ui.mindmap.ICacheManager;
import org.fenbevo.ui.mindmap.IInfoPart;
import org.fenbevo.ui.mindmap.ITopicPart;
import org.fenbevo.ui.util.MindMapUtils;

/**
 * Supplies the icon action, tooltip and popup menu for topics carrying the
 * "org.fenbevo.ui.audionotes" extension.
 */
@SuppressWarnings("restriction")
public class AudioNotesInfoItemContributor
        extends AbstractInfoItemContributor {

    /**
     * Shown only while the extension has a "recording" attribute and no resource references. It
     * delegates to stopRecord, which acts only if the agent is recording this very topic.
     */
    private static class StopRecordingAction extends Action {

        private ITopic topic;

        public StopRecordingAction(ITopic topic) {
            // The same image is set for the disabled state, so the icon looks the same whether or
            // not the action is enabled.
            super(null, AudioNotesPlugin.imageFrom("icons/audio_stop.png")); //$NON-NLS-1$
            setDisabledImageDescriptor(
                    AudioNotesPlugin.imageFrom("icons/audio_stop.png")); //$NON-NLS-1$
            setToolTipText(Messages.StopRecordingAction_toolTip);
            this.topic = topic;
        }

        public void run() {
            stopRecord(topic);
        }
    }

    private static class StartPlayingAction extends Action {

        private ITopic topic;

        public StartPlayingAction(ITopic topic) {
            super(null, AudioNotesPlugin.imageFrom("icons/audio_play.png")); //$NON-NLS-1$
            setDisabledImageDescriptor(
                    AudioNotesPlugin.imageFrom("icons/audio_play.png")); //$NON-NLS-1$
            setToolTipText(Messages.StartPlayingAction_toolTip);
            this.topic = topic;
        }

        public void run() {
            AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
            // Playback is refused while any recording is in progress.
            if (agent.isRecording())
                return;
            agent.startPlay(topic);

        }

    }

    private static class StopPlayingAction extends Action {

        private ITopic topic;

        public StopPlayingAction(ITopic topic) {
            super(null, AudioNotesPlugin.imageFrom("icons/audio_stop.png")); //$NON-NLS-1$
            setDisabledImageDescriptor(
                    AudioNotesPlugin.imageFrom("icons/audio_stop.png")); //$NON-NLS-1$
            setToolTipText(Messages.StopPlayingAction_toolTip);
            this.topic = topic;
        }

        /**
         * Acts only if the agent is playing this topic; playback of another topic is left alone.
         */
        public void run() {
            AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();

            if (agent.isPlaying() && topic.equals(agent.getCurrentTopic())) {
                agent.pauseAt = -1.0;
                // For a 60-second note the fraction is 59/60, about 0.983; a total of zero or less
                // skips the seek and so never divides by zero.
                long total = agent.getTotalSeconds(topic);
                // Seeks to the last second, as a fraction of the whole.
                if (total > 0)
                    agent.jumpTo((double) (total - 1) / total);
            }
        }

    }

    /**
     * Cache key under which topicActivated stores the part's agent listener and topicDeactivated
     * retrieves it.
     */
    private static final String CACHE_AUDIO_LISTENER = "org.fenbevo.ui.audionotes.cache.audioListener";

    /**
     * Stops and returns false when the agent is recording this topic; returns true when there is
     * nothing to stop for it. Both save and delete treat false as a reason to abandon their work.
     */
    private static boolean stopRecord(ITopic topic) {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        if (agent.isRecording() && topic.equals(agent.getCurrentTopic())) {
            agent.stop();
            return false;
        }
        return true;
    }

    /**
     * Returns null without the extension. A "recording" attribute selects StopRecordingAction, but
     * any resource reference overrides that: StopPlayingAction if the agent is playing this topic,
     * otherwise StartPlayingAction with the getContent summary as its tooltip.
     */
    public IAction createAction(final ITopicPart topicPart, final ITopic topic) {
        ITopicExtension ext = topic.getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        IAction action = null;
        if (ext != null) {
            String recording = ext.getContent().getAttribute(
                    "recording"); //$NON-NLS-1$
            if (recording != null)
                action = new StopRecordingAction(topic);
            List<IResourceRef> resRefs = ext.getResourceRefs();

            if (!resRefs.isEmpty()) {
                AudioNotesAgent agent = AudioNotesPlugin.getDefault()
                        .getAgent();
                if (agent.isPlaying() && topic.equals(agent.getCurrentTopic())) {
                    action = new StopPlayingAction(topic);
                } else {
                    action = new StartPlayingAction(topic);
                    action.setToolTipText(getContent(topic));
                }
            }
        }
        return action;
    }

    /**
     * Null without the audio-notes extension. Produces "<date> <duration> / <size>", with null
     * duration or size left out.
     */
    public String getContent(ITopic topic) {
        String shortTime = "", time = "", size = "";

        ITopicExtension ext = topic.getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        if (ext == null)
            return null;

        ITopicExtensionElement content = ext.getContent();
        List<ITopicExtensionElement> audioElements = content
                .getChildren("record-time"); //$NON-NLS-1$

        if (audioElements != null && !audioElements.isEmpty()) {
            // Keeps the piece after the first ", " in the first record-time element, e.g. "a, b,
            // c" yields "b". Without that separator, or without any record-time element, the
            // current date is formatted as abbreviated month, day and year instead.
            if (audioElements.get(0).getTextContent().contains(", "))
                shortTime = audioElements.get(0).getTextContent()
                        .split(", ")[1];
            else
                shortTime = String.format("%1$tb %1$td %1$tY",
                        new Date().getTime());
        } else {
            shortTime = String.format("%1$tb %1$td %1$tY", new Date().getTime());
        }

        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append(shortTime).append(' ');

        // A null duration adds nothing, so the result can end with the space that follows the
        // date.
        time = AudioNotesUtils.formatTime(AudioNotesUtils.getDuration(topic));
        if (time != null)
            contentBuilder.append(time);

        size = AudioNotesUtils
                .formatFileSize(AudioNotesUtils.getFileSize(topic));
        if (size != null)
            contentBuilder.append(' ').append('/').append(' ').append(size);

        return contentBuilder.toString();
    }

    /**
     * The icon depends only on whether the agent is playing at all, not on which topic it plays,
     * so every audio icon shows the stop image during any playback.
     */
    public String getSVGFilePath(ITopic topic, IAction action) {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();

        return "platform:/plugin/org.fenbevo.ui.audionotes/icons/" //$NON-NLS-1$
                + (agent.isPlaying() ? "audio_stop.svg" : "audio_play.svg");
    }

    /**
     * Card mode is offered unless the part shows icon tips only, as the inherited isIconTipOnly
     * decides.
     */
    public boolean isCardModeAvailable(ITopic topic, ITopicPart topicPart) {
        return !isIconTipOnly(topicPart);
    }

    /**
     * Subscribes to the two event types that the topic-part handleTopicEvent below refreshes on.
     */
    protected void registerTopicEvent(ITopicPart topicPart, ITopic topic,
            ICoreEventRegister register) {
        register.register("org.fenbevo.core.event.audioNotesRecorded"); //$NON-NLS-1$
        register.register("org.fenbevo.core.event.audioNotesModify"); //$NON-NLS-1$
    }

    /**
     * Events for info parts are ignored; only topic parts react.
     */
    protected void handleTopicEvent(IInfoPart infoPart, CoreEvent event) {
    }

    protected void handleTopicEvent(ITopicPart topicPart, CoreEvent event) {
        String type = event.getType();
        if ("org.fenbevo.core.event.audioNotesRecorded".equals(type)) { //$NON-NLS-1$
            topicPart.refresh();
        }
        if ("org.fenbevo.core.event.audioNotesModify".equals(type)) { //$NON-NLS-1$
            topicPart.refresh();
        }
    }

    public void topicActivated(final ITopicPart topicPart) {
        super.topicActivated(topicPart);
        // Without a cache manager no listener is registered, and topicDeactivated then finds
        // nothing to remove.
        ICacheManager cm = (ICacheManager) topicPart
                .getAdapter(ICacheManager.class);
        if (cm != null) {
            // Refreshes the part only when recordOrPlayback is false; valuesChanged does nothing,
            // so value updates cause no refresh.
            IAudioNotesAgentListener listener = new IAudioNotesAgentListener() {

                public void valuesChanged(ITopic topic, AudioValues values,
                        boolean recordOrPlayback) {
                }

                public void stopped(ITopic topic, boolean recordOrPlayback) {
                    if (recordOrPlayback == false)
                        topicPart.refresh();
                }

                public void started(ITopic topic, boolean recordOrPlayback) {
                    if (recordOrPlayback == false)
                        topicPart.refresh();
                }
            };
            // The listener is registered for this part's own topic, then cached so that
            // topicDeactivated can remove this exact instance.
            AudioNotesPlugin.getDefault().getAgent()
                    .addAudioListener(topicPart.getTopic(), listener);
            cm.setCache(CACHE_AUDIO_LISTENER, listener);
        }
    }

    public void topicDeactivated(ITopicPart topicPart) {
        // Fetches the listener that topicActivated stored; when it is null, the agent is left
        // untouched.
        IAudioNotesAgentListener listener = (IAudioNotesAgentListener) MindMapUtils
                .flushCache(topicPart, CACHE_AUDIO_LISTENER);
        if (listener != null)
            AudioNotesPlugin.getDefault().getAgent()
                    .removeAudioListener(topicPart.getTopic(), listener);
        // The superclass is deactivated after the listener is removed, the reverse of activation,
        // where super runs first.
        super.topicDeactivated(topicPart);
    }

    /**
     * Builds three new actions on each call, each capturing the topic, in menu order: view, save,
     * delete.
     */
    public List<IAction> getPopupMenuActions(ITopicPart topicPart,
            final ITopic topic) {

        IAction saveAudioNotesAction = new Action(
                Messages.AudioNotesInfoItem_SaveAction_label) {
            public void run() {
                saveAudioNotesAs(topic);
            }
        };

        IAction viewAudioNotesAcion = new Action(
                Messages.AudioNotesInfoItem_ViewAction_label) {
            public void run() {
                AudioNotesAgent agent = AudioNotesPlugin.getDefault()
                        .getAgent();
                // The properties dialog is not opened while the agent's windowOpened flag is set.
                if (agent.windowOpened)
                    return;

                // If anything is playing, playback seeks to (total - 1) / total computed from this
                // topic's length and is then stopped before the dialog opens.
                if (agent.isPlaying()) {
                    long total = agent.getTotalSeconds(topic);
                    if (total > 0)
                        agent.jumpTo((double) (total - 1) / total);
                    agent.stop();
                }

                // Parented to the display's active shell and tied to the active workbench window
                // at the moment the action runs.
                AudioNotesPropertiesDialog dialog = new AudioNotesPropertiesDialog(
                        PlatformUI.getWorkbench().getDisplay()
                                .getActiveShell());
                dialog.setContributedWorkbenchWindow(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow());
                dialog.open();
            }
        };

        IAction deleteAudioNotesAction = new Action(
                Messages.AudioNotesInfoItem_DeleteAction_label) {
            public void run() {
                if (topic == null)
                    return;

                // If this topic is being recorded, the recording is stopped and the delete is
                // abandoned.
                if (stopRecord(topic) == false) {
                    return;
                }

                IWorkbenchWindow window = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow();
                if (window == null)
                    return;

                // Precondition: the active editor must be an IGraphicalEditor, or the cast fails.
                IGraphicalEditor editor = (IGraphicalEditor) window
                        .getActivePage().getActiveEditor();
                if (editor == null)
                    return;

                // The deletion is executed through the active editor's command stack rather than
                // applied to the topic directly.
                DeleteAudioNotesCommand deleteAudioNotesCommand = new DeleteAudioNotesCommand(
                        topic);
                ICommandStack cs = editor.getCommandStack();
                if (deleteAudioNotesCommand != null) {
                    cs.execute(deleteAudioNotesCommand);
                }
            }
        };

        deleteAudioNotesAction.setImageDescriptor(null);
        List<IAction> list = new ArrayList<IAction>();
        list.add(viewAudioNotesAcion);
        list.add(saveAudioNotesAction);
        list.add(deleteAudioNotesAction);
        return list;
    }

    /**
     * Always returns null. It returns early if the topic was being recorded, has no file-entry
     * path, or the save dialog is cancelled.
     */
    private Object saveAudioNotesAs(ITopic topic) {
        if (stopRecord(topic) == false)
            return null;
        String path = getAudioEntryPath(topic);

        if (path == null)
            return null;

        FileDialog dialog = new FileDialog(
                Display.getCurrent().getActiveShell(), SWT.SAVE);
        // The first filter pattern is "*" joined directly to the entry path's extension; an
        // all-files pattern comes second.
        String ext = FileUtils.getExtension(path);
        dialog.setFilterExtensions(
                new String[] { "*" + ext, "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        String extension = ext;
        if (extension != null) {
            // The first filter's display name is the name of the operating-system program
            // registered for the extension when one is found, otherwise the raw extension.
            Program program = Program.findProgram(ext);
            if (program != null) {
                extension = program.getName();
            }
        }
        dialog.setFilterNames(new String[] { extension,
                NLS.bind("{0} (*.*)", DialogMessages.AllFilesFilterName) });
        // Suggests the entry's file name without its extension.
        dialog.setFileName(FileUtils.getNoExtensionFileName(path));

        // Makes the SWT file dialog ask for confirmation before the user picks an existing file.
        dialog.setOverwrite(true);
        String filePath = dialog.open();
        if (filePath == null)
            return null;

        InputStream is = null;
        // Copies the workbook manifest's entry at the stored path into the chosen file through
        // FileUtils.transfer.
        try {
            is = topic.getOwnedWorkbook().getManifest().getFileEntry(path)
                    .openInputStream();
            FileUtils.transfer(is, new FileOutputStream(filePath));
        } catch (IOException e) {
            // An IOException is printed and shown to the user, and the method returns null as on
            // success.
            e.printStackTrace();
            MessageDialog.openError(Display.getCurrent().getActiveShell(),
                    Messages.AudioNotesInfoItem_SaveAction_label,
                    e.getLocalizedMessage());
        } finally {
            // The input stream is closed whether or not the copy failed, and an error while
            // closing is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Scans the resource references in order and returns the resource id of the first "file-entry"
     * reference whose id is not null. Returns null when there is no extension or no such
     * reference.
     */
    private String getAudioEntryPath(ITopic topic) {
        final ITopicExtension extension = topic
                .getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        if (extension != null) {

            List<IResourceRef> resourceRefs = extension.getResourceRefs();

            if (!resourceRefs.isEmpty()) {
                for (IResourceRef ref : resourceRefs) {
                    if ("file-entry" //$NON-NLS-1$
                            .equals(ref.getType())) {
                        String entryPath = ref.getResourceId();
                        if (entryPath != null) {
                            return entryPath;
                        }
                    }
                }
            }
        }
        return null;
    }
}
