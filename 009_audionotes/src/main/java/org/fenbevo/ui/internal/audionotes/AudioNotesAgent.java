/*
 * Runs at most one recording or playback session at a time for topic audio notes, and turns
 * finished recordings into workbook attachments. startRecord wraps the work in an undoable
 * StartRecordingCommand. That command creates a numbered subtopic, starts a RecorderClient writing
 * to a temp MP3, and attaches the subtopic. When the audio service reports the stop, the client
 * stores duration, record time and size, then copies the file into the workbook manifest.
 * startPlay streams the stored entry through a PlaybackClient, or opens an extracted copy with the
 * system program. The currentClient field is the shared state every query, stop and jumpTo acts
 * on; started, stopped and value events reach per-topic and global listeners through
 * Display.asyncExec.
 */
package org.fenbevo.ui.internal.audionotes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.Core;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IManifest;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.audio.CoreAudio;
import org.fenbevo.core.audio.CoreAudioClient;
import org.fenbevo.core.audio.FileAudioTarget;
import org.fenbevo.core.audio.IAudioSource;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSource2;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.gef.ISourceProvider;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;

public class AudioNotesAgent {

    /**
     * Device id requested by RecorderClient; isRecording compares the current client's requested
     * device against it to tell recording from playback.
     */
    private static final String RECORDER_ID = "org.fenbevo.audio.recorder.lamemp3"; //$NON-NLS-1$

    /**
     * Device id requested by PlaybackClient; isPlaying uses it the same way.
     */
    private static final String PLAYER_ID = "org.fenbevo.audio.player.mp3javalayer"; //$NON-NLS-1$

    /**
     * Playback position as a fraction of the total length, added to the elapsed fraction in
     * getCurrentRate; INVALID_PAUSE_AT means no pause offset.
     */
    double pauseAt = INVALID_PAUSE_AT;

    /**
     * Sentinel for "no position", also returned by getCurrentRate when no playback client exists
     * or the duration is zero.
     */
    static final double INVALID_PAUSE_AT = -1.0d;

    /**
     * Whether the play window is open.
     */
    volatile boolean windowOpened = false;

    /**
     * Audio client that records into a temp file through a FileAudioTarget and, once stopped,
     * writes the result onto the topic's audio-notes extension.
     */
    protected class RecorderClient extends CoreAudioClient
            implements ITopicAudioClient {

        private Display display;

        private ITopic topic;

        private File tempFile;

        private String sessionId;

        /**
         * Set when the service hands over the session id; -1 until then.
         */
        private long startTime = -1L;

        /**
         * Set when the service reports the stop; endTime minus startTime is stored as the duration
         * in milliseconds.
         */
        private long endTime = -1L;

        public RecorderClient(Display display, ITopic topic, File tempFile) {
            // A null source and a file target make this a capture session whose bytes land in
            // tempFile.
            super(RECORDER_ID, null, new FileAudioTarget(tempFile));
            this.display = display;
            this.topic = topic;
            this.tempFile = tempFile;
        }

        @Override
        public long getStartTime() {
            return startTime;
        }

        public File getTempFile() {
            return tempFile;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public ITopic getTopic() {
            return topic;
        }

        /**
         * Called by createRecordClientAndStartSession right after the service starts the session,
         * so the start time and the started event follow the actual session start.
         */
        @Override
        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
            this.startTime = System.currentTimeMillis();
            fireStarted(display, topic, true);
        }

        @Override
        public void notifyStopped(String sessionId) {
            // Stamped before anything is queued, so the stored duration does not include the wait
            // for the UI thread.
            this.endTime = System.currentTimeMillis();
            // The topic model is changed on the UI thread; the stopped event below is queued to
            // the same display afterwards, so listeners are reached after this update.
            display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    handleStopped();
                }
            });
            fireStopped(display, topic, true);
        }

        /**
         * Turns the finished temp file into topic data, or drops the audio extension when nothing
         * was recorded.
         */
        private void handleStopped() {
            // An empty file means no audio was captured: the extension created as a placeholder is
            // removed and a modify event tells views to refresh.
            if (tempFile.length() == 0L) {
                topic.deleteExtension(AudioNotesConstants.TOPIC_EXT_PROVIDER);
                fireCoreEvent(topic);
                return;
            }
            ITopicExtension ext = topic
                    .createExtension(AudioNotesConstants.TOPIC_EXT_PROVIDER);
            ITopicExtensionElement content = ext.getContent();
            ITopicExtensionElement durationEle = (ITopicExtensionElement) content
                    .getCreatedChild(AudioNotesConstants.TAG_DURATION);
            // Example: startTime 10000 and endTime 73500 store "63500", the length in
            // milliseconds.
            durationEle.setTextContent(
                    String.valueOf(endTime - startTime));
            ITopicExtensionElement recordTimeEle = (ITopicExtensionElement) content
                    .getCreatedChild(AudioNotesConstants.TAG_RECORD_TIME);
            // Formats endTime as 12-hour time with seconds and AM/PM, then abbreviated month, day
            // and four-digit year; the ", " between them matches RECORD_TIME_SPLITER.
            recordTimeEle.setTextContent(String
                    .format("%1$tr, %1$tb %1$td %1$tY", Long.valueOf(endTime)));//$NON-NLS-1$
            ITopicExtensionElement fileSizeEle = (ITopicExtensionElement) content
                    .getCreatedChild(AudioNotesConstants.TAG_FILE_SIZE);
            fileSizeEle
                    .setTextContent(String.valueOf(tempFile.length()));

            // Copies the temp file into the workbook and links it, after the metadata above is in
            // place.
            transferTempIntoWorkbook(topic, tempFile);

            addPreSaveActions(topic);
        }

        /**
         * Dispatches AudioNotesModify with a null value, only when the topic can send core events.
         */
        private void fireCoreEvent(ITopic topic) {
            if (topic instanceof ICoreEventSource) {
                ((ICoreEventSource) topic).getCoreEventSupport()
                        .dispatchTargetChange((ICoreEventSource) topic,
                                AudioNotesConstants.AudioNotesModify,
                                null);
            }
        }

        @Override
        public void notifyValueChanged(String sessionId, AudioValues values) {
            fireValuesChanged(display, topic, values, true);
        }

    }

    /**
     * Audio client that plays an IAudioSource with no target; it reports events with
     * recordOrPlayback false and keeps no end time.
     */
    private class PlaybackClient extends CoreAudioClient
            implements ITopicAudioClient {

        private Display display;

        private ITopic topic;

        private String sessionId;

        private long startTime = -1L;

        public PlaybackClient(Display display, ITopic topic,
                IAudioSource source) {
            super(PLAYER_ID, source, null);
            this.display = display;
            this.topic = topic;
        }

        @Override
        public long getStartTime() {
            return startTime;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public ITopic getTopic() {
            return topic;
        }

        @Override
        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
            // getCurrentRate measures elapsed playback from this moment.
            this.startTime = System.currentTimeMillis();
            fireStarted(display, topic, false);
        }

        @Override
        public void notifyStopped(String sessionId) {
            fireStopped(display, topic, false);
        }

        @Override
        public void notifyValueChanged(String sessionId, AudioValues values) {
            fireValuesChanged(display, topic, values, false);
        }

    }

    /**
     * Undoable command that adds a new subtopic to parent and starts recording into it; the
     * subtopic is the command's source for selection.
     */
    private class StartRecordingCommand extends Command
            implements ISourceProvider {

        private ITopic parent;

        private ITopic subtopic;

        /**
         * True only if the recorder started and the subtopic was attached; it gates undo and redo.
         */
        private boolean evetStarted = false;

        /**
         * Marks the span of execute, so redo does not add the subtopic a second time while
         * startNewRecording already has.
         */
        private boolean executing = false;

        public StartRecordingCommand(ITopic parent) {
            super(Messages.Command_Record);
            this.parent = parent;
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void execute() {
            executing = true;
            startNewRecording();
            super.execute();
            executing = false;
        }

        private void startNewRecording() {
            // The subtopic is created in the parent's workbook but attached only after recording
            // starts.
            subtopic = parent.getOwnedWorkbook().createTopic();
            ITopicExtension extension = subtopic
                    .createExtension(AudioNotesConstants.TOPIC_EXT_PROVIDER);
            // The recording attribute stays "true" until transferTempIntoWorkbook clears it.
            extension.getContent().setAttribute(
                    AudioNotesConstants.ATT_RECORDING, "true"); //$NON-NLS-1$
            int num = getExistingAudioCount();
            // Numbers the title after existing audio children: with two attached children already
            // holding audio, the new title is bound with 3.
            subtopic.setTitleText(NLS.bind(Messages.AudioTitle, num + 1));

            // If starting the recorder throws, for example when the device is unavailable,
            // SafeRunner handles it: the subtopic is never attached and evetStarted stays false,
            // so the command cannot be undone or redone.
            SafeRunner.run(new SafeRunnable() {
                @Override
                public void run() throws Exception {
                    // Recording starts before the subtopic is attached, so a failed start leaves
                    // the parent unchanged.
                    createRecordClientAndStartSession(subtopic);
                    parent.add(subtopic);
                    addPreSaveActions(subtopic);
                    evetStarted = true;
                }
            });
        }

        public boolean canUndo() {
            if (super.canUndo() && evetStarted)
                return true;
            else
                return false;
        }

        public boolean canRedo() {
            if (super.canRedo() && evetStarted)
                return true;
            else
                return false;
        }

        /**
         * Counts attached children that already have an audio entry path; children without one,
         * such as a recording still in progress, are not counted.
         */
        private int getExistingAudioCount() {
            int num = 0;
            List<ITopic> children = parent.getChildren(ITopic.ATTACHED);
            for (ITopic t : children) {
                String entryPath = AudioNotesUtils.getAudioEntryPath(t);
                if (entryPath != null)
                    num++;
            }
            return num;
        }

        @Override
        public void redo() {
            if (!executing) {
                parent.add(subtopic);
            }
            super.redo();
        }

        private boolean hasRecordedData() {
            if (subtopic != null
                    && AudioNotesUtils.getAudioEntryPath(subtopic) != null)
                return true;

            return false;
        }

        /**
         * Undoing while this subtopic is still recording with no audio entry yet stops the session
         * before the subtopic is removed from the parent.
         */
        @Override
        public void undo() {
            if (subtopic != null) {
                if (!hasRecordedData() && isRecording()
                        && subtopic.equals(getCurrentTopic())) {
                    if (confirmStop()) {
                        stop();
                    }
                }
                parent.remove(subtopic);
            }
            super.undo();
        }

        private boolean confirmStop() {
            return true;
        }

        @Override
        public Object getSource() {
            return subtopic;
        }

        @Override
        public List<Object> getSources() {
            // An empty list before execute has created the subtopic.
            return subtopic == null ? EMPTY_TOPICS : Arrays.asList(subtopic);
        }

        @Override
        public boolean hasSource() {
            return true;
        }
    }

    private ITopicAudioClient currentClient = null;

    private Map<ITopic, List<IAudioNotesAgentListener>> listeners = null;

    private static final List<Object> EMPTY_TOPICS = Collections.emptyList();

    /**
     * The last client started; it may already be stopped, since stop clears it only for an active
     * session.
     */
    public ITopicAudioClient getCurrentClient() {
        return currentClient;
    }

    public String getCurrentSessionId() {
        return currentClient == null ? null : currentClient.getSessionId();
    }

    public ITopic getCurrentTopic() {
        return currentClient == null ? null : currentClient.getTopic();
    }

    /**
     * True only when the current client is a recorder and the audio service still reports its
     * session as active.
     */
    public boolean isRecording() {
        if (currentClient == null)
            return false;

        if (!RECORDER_ID.equals(currentClient.getRequestedDeviceId()))
            return false;

        return CoreAudio.getService()
                .isSessionActive(currentClient.getSessionId());
    }

    public boolean isPlaying() {
        if (currentClient == null)
            return false;

        if (!PLAYER_ID.equals(currentClient.getRequestedDeviceId()))
            return false;

        return CoreAudio.getService()
                .isSessionActive(currentClient.getSessionId());
    }

    /**
     * Does nothing for a null topic or while recording; a running playback is stopped first.
     * Recording itself goes through the command stack so it can be undone, and a usage event is
     * then reported.
     */
    public void startRecord(ITopic topic) {
        if (topic == null)
            return;

        if (isRecording())
            return;
        if (isPlaying())
            stop();

        createAndExecuteStartRecordingCommand(topic);
        VerifyUI20141031.getUsageDataCollector().trackEvent("AudioNotes",
                "AudioNotesRecord");
    }

    private void createAndExecuteStartRecordingCommand(ITopic topic) {
        StartRecordingCommand command = new StartRecordingCommand(topic);
        getCommandStack(topic).execute(command);
    }

    /**
     * Uses the active editor's command stack, falling back to ICommandStack.NULL when no editor is
     * active.
     */
    private ICommandStack getCommandStack(ITopic topic) {
        IGraphicalEditor editor = (IGraphicalEditor) PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null) {
            return editor.getCommandStack();
        }
        return ICommandStack.NULL;
    }

    /**
     * Stops any current session, checks the recorder device, then starts recording into a fresh
     * temp file. Display.getCurrent is what the client posts its callbacks to, so the call is
     * expected on the UI thread. currentClient is assigned before setSessionId fires the started
     * event.
     */
    public void createRecordClientAndStartSession(ITopic topic)
            throws Exception {
        stop();
        if (!CoreAudio.getService().isDeviceAvailable(RECORDER_ID)) {
            throw new Exception(Messages.AudioDeviceNotAvailable);
        }
        File tempFile = createTempFileForRecording();
        RecorderClient client = new RecorderClient(Display.getCurrent(), topic,
                tempFile);
        String sessionId = CoreAudio.getService().start(client);
        currentClient = client;
        client.setSessionId(sessionId);
    }

    /**
     * Creates a uniquely named .mp3 in the workspace "recording" temp dir; if that fails, falls
     * back to a name built from the current year, month, day, hour, minute and second.
     */
    private File createTempFileForRecording() {
        String tempDir = Core.getWorkspace().getTempDir("recording"); //$NON-NLS-1$
        try {
            return File.createTempFile("record", ".mp3", new File(tempDir)); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException e) {
            return new File(tempDir,
                    String.format("record_%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.mp3", //$NON-NLS-1$
                            Calendar.getInstance()));
        }
    }

    /**
     * Registers ICoreEventListener.NULL once under "workbookPreSaveOnce" on workbooks that support
     * one-time listeners.
     */
    private void addPreSaveActions(ITopic topic) {
        if (topic == null)
            return;

        IWorkbook workbook = topic.getOwnedWorkbook();
        if (workbook instanceof ICoreEventSource2) {
            ((ICoreEventSource2) workbook).registerOnceCoreEventListener(
                    "workbookPreSaveOnce", ICoreEventListener.NULL); //$NON-NLS-1$
        }

    }

    /**
     * Refuses to play while recording and stops any running playback first; the result of starting
     * is not reported to the caller.
     */
    public void startPlay(ITopic topic) {
        if (isRecording())
            return;

        if (isPlaying()) {
            stop();
        }

        createPlaybackClientAndStartSession(topic);
    }

    /**
     * Returns false when the topic has no audio entry path or the manifest has no entry for it.
     * Otherwise playback is started, and currentClient is set only when a PlaybackClient session
     * starts.
     */
    private boolean createPlaybackClientAndStartSession(ITopic topic) {
        if (topic == null)
            return false;
        String entryPath = AudioNotesUtils.getAudioEntryPath(topic);
        if (entryPath == null)
            return false;

        IWorkbook workbook = topic.getOwnedWorkbook();
        IFileEntry entry = workbook.getManifest().getFileEntry(entryPath);
        if (entry == null)
            return false;

        IAudioSource source = null;
        if (!CoreAudio.getService().isDeviceAvailable(PLAYER_ID)) {
            // No built-in player: hand the file over to the system's default program
            File tempFile = createTempFileForPlaying(topic, workbook, entry,
                    entryPath);
            if (tempFile != null && tempFile.exists()) {
                Program.launch(tempFile.getAbsolutePath());
                // A started event is sent, but currentClient is null, so isPlaying stays false and
                // no stopped event follows for the external program.
                fireStarted(Display.getCurrent(), topic, false);
                currentClient = null;
                return true;
            }
            return false;
        }

        // The built-in player reads straight from the workbook entry, with no temp copy.
        source = new FileEntryAudioSource(entry);

        PlaybackClient client = new PlaybackClient(Display.getCurrent(), topic,
                source);
        String sessionId;
        try {
            sessionId = CoreAudio.getService().start(client);
        } catch (Throwable e) {
            AudioNotesPlugin.log(e, "Failed to start audio client."); //$NON-NLS-1$
            return false;
        }

        currentClient = client;
        client.setSessionId(sessionId);

        return true;
    }

    /**
     * Copies the entry to the workspace "playing" temp dir under its entry path and returns that
     * file, or null when the target resolves outside the dir, the entry cannot be opened, or the
     * copy fails. An existing file at that path is reused without copying.
     */
    private File createTempFileForPlaying(ITopic topic, IWorkbook workbook,
            IFileEntry entry, String entryPath) {
        String tempDir = Core.getWorkspace().getTempDir("playing"); //$NON-NLS-1$
        File target = new File(tempDir, entryPath);
        // The canonical check rejects entry paths with ".." segments that would put the copy
        // outside tempDir.
        if (!isInsideDir(new File(tempDir), target))
            return null;
        File file = FileUtils.ensureFileParent(target);
        if (file.exists())
            return file;

        InputStream is = null;
        try {
            is = entry.openInputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (is == null) {
            return null;
        }
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(
                    file));
            FileUtils.transfer(is, os, true);
        } catch (IOException e) {
            try {
                is.close();
            } catch (IOException e2) {
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                }
            }
            file.delete();
            return null;
        }
        return file;
    }

    /**
     * Compares canonical paths with a trailing separator, so a dir "/tmp/play" does not match a
     * file in "/tmp/playing".
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator))
                dirPath = dirPath + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops and forgets the current session only if the service still reports it active; a failure
     * to stop is logged and the client is still cleared.
     */
    public void stop() {
        if (currentClient == null)
            return;

        if (CoreAudio.getService().isSessionActive(currentClient.getSessionId())) {
            try {
                CoreAudio.getService().stop(currentClient.getSessionId());
            } catch (Throwable e) {
                AudioNotesPlugin.log(e,
                        "Error occurred while stopping audio process"); //$NON-NLS-1$
            }

            currentClient = null;
        }
    }

    /**
     * Forwards a position as a fraction of the length to the active session; does nothing if no
     * session is active, and logs failures.
     */
    public void jumpTo(double rate) {
        if (currentClient != null) {
            String sessionId = currentClient.getSessionId();
            if (CoreAudio.getService().isSessionActive(sessionId)) {
                try {
                    CoreAudio.getService().jumpTo(sessionId, rate);
                } catch (Throwable e) {
                    AudioNotesPlugin.log(e,
                            "Error occurred while jumping audio process"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Copies the recorded temp file into the workbook manifest as an attachment, links it from the
     * topic's audio extension, clears the recording attribute and dispatches AudioNotesRecorded.
     * If copying fails, it is logged and the topic is left unchanged.
     */
    private void transferTempIntoWorkbook(ITopic topic, File tempFile) {
        IWorkbook workbook = topic.getOwnedWorkbook();
        IManifest manifest = workbook.getManifest();
        IFileEntry entry;
        try {
            entry = manifest.createAttachmentFromFilePath(
                    tempFile.getAbsolutePath());
        } catch (IOException e) {
            AudioNotesPlugin.log(e, "Error occurred while copying temp file into workbook: " + tempFile.getAbsolutePath()); //$NON-NLS-1$
            return;
        }
        String entryPath = entry.getPath();
        ITopicExtension ext = topic
                .createExtension(AudioNotesConstants.TOPIC_EXT_PROVIDER);
        IResourceRef resRef = workbook.createResourceRef("file-entry", //$NON-NLS-1$
                entryPath);
        ext.addResourceRef(resRef);
        ext.getContent()
                .setAttribute(AudioNotesConstants.ATT_RECORDING, null);
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            AudioNotesConstants.AudioNotesRecorded, topic);
        }
    }

    /**
     * Listeners are kept per topic; the null key holds listeners for every topic. The map is
     * created on first use.
     */
    public void addAudioListener(ITopic topic, IAudioNotesAgentListener listener) {
        if (listeners == null)
            listeners = new HashMap<ITopic, List<IAudioNotesAgentListener>>();

        List<IAudioNotesAgentListener> list = listeners.get(topic);
        if (list == null) {
            list = new ArrayList<IAudioNotesAgentListener>();
            listeners.put(topic, list);
        }
        list.add(listener);
    }

    public void removeAudioListener(ITopic topic,
            IAudioNotesAgentListener listener) {
        if (listeners == null)
            return;

        List<IAudioNotesAgentListener> list = listeners.get(topic);
        if (list == null)
            return;
        list.remove(listener);
        // The key is dropped once its last listener is removed.
        if (list.isEmpty())
            listeners.remove(topic);
    }

    public void addAudioListener(IAudioNotesAgentListener listener) {
        addAudioListener(null, listener);
    }

    public void removeAudioListener(IAudioNotesAgentListener listener) {
        removeAudioListener(null, listener);
    }

    /**
     * Notifies listeners of this topic, then the global ones; recordOrPlayback is true for
     * recording.
     */
    protected void fireStarted(Display display, ITopic topic,
            boolean recordOrPlayback) {
        fireStarted(display, topic, topic, recordOrPlayback);
        fireStarted(display, null, topic, recordOrPlayback);
    }

    private void fireStarted(Display display, ITopic key, ITopic topic,
            boolean recordOrPlayback) {
        if (listeners == null || listeners.isEmpty())
            return;

        List<IAudioNotesAgentListener> list = listeners.get(key);
        if (list == null)
            return;
        // The list is copied now, so listeners added or removed before the queued runnable runs do
        // not affect this delivery.
        final Object[] ls = list.toArray();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                for (Object l : ls) {
                    ((IAudioNotesAgentListener) l).started(topic,
                            recordOrPlayback);
                }
            }
        });
    }

    /**
     * Nothing is sent once the display is gone.
     */
    protected void fireStopped(Display display, ITopic topic,
            boolean recordOrPlayback) {
        if (display == null || display.isDisposed())
            return;
        fireStopped(display, topic, topic, recordOrPlayback);
        fireStopped(display, null, topic, recordOrPlayback);
    }

    private void fireStopped(Display display, ITopic key, ITopic topic,
            boolean recordOrPlayback) {
        if (listeners == null || listeners.isEmpty())
            return;

        List<IAudioNotesAgentListener> list = listeners.get(key);
        if (list == null)
            return;
        final Object[] ls = list.toArray();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                for (Object l : ls) {
                    ((IAudioNotesAgentListener) l).stopped(topic,
                            recordOrPlayback);
                }
            }
        });
    }

    /**
     * Values go to topic listeners and then global listeners, and are skipped when the display is
     * null or disposed.
     */
    protected void fireValuesChanged(Display display, ITopic topic,
            AudioValues values, boolean recordOrPlayback) {
        if (display == null || display.isDisposed())
            return;
        fireValueChanged(display, topic, topic, values, recordOrPlayback);
        fireValueChanged(display, null, topic, values, recordOrPlayback);
    }

    private void fireValueChanged(Display display, ITopic key, ITopic topic,
            AudioValues values, boolean recordOrPlayback) {
        if (listeners == null || listeners.isEmpty())
            return;

        List<IAudioNotesAgentListener> list = listeners.get(key);
        if (list == null)
            return;
        final Object[] ls = list.toArray();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                for (Object l : ls) {
                    ((IAudioNotesAgentListener) l).valuesChanged(topic, values,
                            recordOrPlayback);
                }
            }
        });
    }

    /**
     * Estimates playback position from wall-clock time: elapsed milliseconds divided by the total
     * length. Example: 30000 ms after start with a 120 s duration gives 0.25; with pauseAt 0.5 it
     * gives 0.75. A zero duration or a non-playback client gives INVALID_PAUSE_AT.
     */
    public double getCurrentRate(ITopic topic) {
        if (currentClient instanceof PlaybackClient) {
            long startTime = currentClient.getStartTime();
            long currentTime = System.currentTimeMillis();
            long total = getTotalSeconds(topic) * 1000;
            if (total == 0L) {
                return AudioNotesAgent.INVALID_PAUSE_AT;
            }
            if (pauseAt != AudioNotesAgent.INVALID_PAUSE_AT) {
                return pauseAt + (double) (currentTime - startTime) / total;
            } else {
                return (double) (currentTime - startTime) / total;
            }
        } else {
            return AudioNotesAgent.INVALID_PAUSE_AT;
        }
    }

    /**
     * Parses the formatted duration into seconds by reading the fields right to left with a base
     * that grows by 60. Example: "1:02:03" gives 3 + 2×60 + 1×3600 = 3723. A null topic or null
     * duration gives 0.
     */
    long getTotalSeconds(ITopic topic) {
        if (topic != null) {
            String duration = AudioNotesUtils
                    .formatTime(AudioNotesUtils.getDuration(topic));
            if (duration == null)
                return 0L;
            // Sum the colon-separated fields, each worth 60 times the next
            String[] parts = duration.split(":"); //$NON-NLS-1$
            long base = 1L;
            long total = 0L;
            for (int i = parts.length - 1; i >= 0; i--) {
                total += base * Long.parseLong(parts[i]);
                base *= 60L;
            }
            return total;
        }
        return 0L;
    }

    /**
     * The topic of the current client if it is a playback client, else null.
     */
    ITopic getPlayingTopic() {
        if (currentClient instanceof PlaybackClient) {
            return getCurrentClient().getTopic();
        }
        return null;
    }
}
