/*
 * Tests the audio notes feature through the running workbench. A WAV file of a 440 Hz tone is
 * written once and named in the CAPTURE_FILE system property. Each test then opens a fresh editor,
 * selects its central topic and registers playbackListener with the shared agent; closeAll undoes
 * this, stops the agent and closes extra shells and editors. Notes are recorded and played through
 * the agent, the insert and properties dialogs, the record action, the info item and the panel,
 * and recorded MP3s are decoded with the JLayer decoder to check their tone and length. Commands
 * that stay closed behind the licence check are asserted to open nothing, and their dialogs are
 * then built directly.
 */
package org.fenbevo.tests.audio;

import static org.fenbevo.tests.styleeditor.StyleFixtures.behindGate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.audio.CoreAudio;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.audionotes.AudioNotesAgent;
import org.fenbevo.ui.internal.audionotes.AudioNotesInfoItemContributor;
import org.fenbevo.ui.internal.audionotes.AudioNotesPlugin;
import org.fenbevo.ui.internal.audionotes.AudioNotesPropertiesDialog;
import org.fenbevo.ui.internal.audionotes.AudioNotesUtils;
import org.fenbevo.ui.internal.audionotes.IAudioNotesAgentListener;
import org.fenbevo.ui.internal.audionotes.InsertAudioNotesDialog;
import org.fenbevo.ui.internal.audionotes.Messages;
import org.fenbevo.ui.internal.audionotes.RecordAudioNotesActionDelegate;
import org.fenbevo.ui.internal.editor.InfoItemContributors;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.mindmap.ITopicPart;
import org.fenbevo.ui.viewers.ImageButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class AudioNotesTest {

    /** The setting that names the sound file the capture device stand-in records. */
    private static final String CAPTURE_FILE = "org.fenbevo.audio.capture";

    /**
     * The tone file made in makeCaptureFile, shared by every test; its path is put back into
     * CAPTURE_FILE before each test.
     */
    private static File captureFile;

    private MindMapEditor editor;

    private ITopic central;

    /**
     * Playback values in arrival order; JUnit Jupiter makes a new instance for each test by
     * default, so each test starts with an empty list, and jumpedTo reads their time field.
     */
    private final List<AudioValues> played = new ArrayList<AudioValues>();

    private final IAudioNotesAgentListener playbackListener = new IAudioNotesAgentListener() {
        public void started(ITopic topic, boolean recordOrPlayback) {
        }

        public void stopped(ITopic topic, boolean recordOrPlayback) {
        }

        public void valuesChanged(ITopic topic, AudioValues values, boolean recordOrPlayback) {
            // Keeps values only when the flag is false, the playback case; recording values are
            // dropped.
            if (!recordOrPlayback)
                played.add(values);
        }
    };

    /** Four seconds of a 440 Hz tone, from now on what the capture device records. */
    @BeforeAll
    public static void makeCaptureFile() throws IOException {
        int rate = 22050;
        // 22050 samples per second for 4 seconds, 2 bytes each: 176400 bytes holding 88200
        // samples.
        byte[] samples = new byte[rate * 4 * 2];
        for (int i = 0; i < samples.length / 2; i++) {
            // Amplitude 8000 out of 32767; at 440 Hz one period spans about 50 samples (22050 /
            // 440).
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            // Low byte first, matching the little-endian format (bigEndian false) given below.
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        captureFile = File.createTempFile("capture", ".wav");
        // The frame count is the sample count, 88200, as the format is mono with 2-byte frames.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
                new AudioFormat(rate, 16, 1, true, false), samples.length / 2),
                AudioFileFormat.Type.WAVE, captureFile);
        System.setProperty(CAPTURE_FILE, captureFile.getPath());
    }

    @BeforeEach
    public void openEditor() {
        // Set again for each test because
        // withoutCaptureDeviceTheInsertDialogEndsOnTheRecordFailedPage clears it.
        System.setProperty(CAPTURE_FILE, captureFile.getPath());
        editor = Workbench.openNewEditor();
        central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        select(central);
        // Added here and removed in closeAll, so that values from one test do not reach another
        // test's list.
        agent().addAudioListener(playbackListener);
    }

    @AfterEach
    public void closeAll() {
        agent().removeAudioListener(playbackListener);
        // Stops any recording or playback a test left running before its editor is closed.
        agent().stop();
        for (Shell shell : Display.getCurrent().getShells()) {
            // Closes the dialogs and panels a test opened but keeps the workbench window.
            if (!shell.isDisposed() && shell != Workbench.window().getShell())
                shell.close();
        }
        // Lets the closes finish before the editors are closed.
        Workbench.processEvents();
        Workbench.closeOpenedEditors();
    }

    private static AudioNotesAgent agent() {
        return AudioNotesPlugin.getDefault().getAgent();
    }

    private void select(Object element) {
        // null gives an empty selection.
        editor.getSite().getSelectionProvider().setSelection(element == null
                ? StructuredSelection.EMPTY : new StructuredSelection(element));
        // Processes events so that the selection's listeners have reacted before the caller goes
        // on.
        Workbench.processEvents();
    }

    private static void execute(String commandId) throws Exception {
        Workbench.window().getService(IHandlerService.class).executeCommand(commandId, null);
        // Dispatches what the command queued, e.g. a dialog opening, so that findShell can see it.
        Workbench.processEvents();
    }

    private static void pass(long millis) {
        // Waits in real time while dispatching UI events every 10 ms, so the UI keeps running
        // during the wait; an interrupt ends the wait early.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Workbench.processEvents();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails the test with "timed out" when Widgets.waitUntil, given 15, returns false.
        assertTrue(Widgets.waitUntil(condition, 15), "timed out");
    }

    private static Shell findShell(String title) {
        for (Shell shell : Display.getCurrent().getShells()) {
            // Needs the exact title and a visible shell; the first match wins.
            if (title.equals(shell.getText()) && shell.isVisible())
                return shell;
        }
        return null;
    }

    /** The visible image buttons, in the order they were made. */
    private static List<Control> imageButtons(Shell shell) {
        // Keeps the visible controls whose class is nested in ImageButton; index 0 is the button
        // the tests click, which stops recording in the insert dialog, starts playback in the
        // properties dialog and toggles recording in the panel.
        return Widgets.find(shell, Control.class, c -> c.isVisible()
                && c.getClass().getEnclosingClass() == ImageButton.class);
    }

    private static List<String> texts(Shell shell) {
        List<String> texts = new ArrayList<String>();
        for (Label label : Widgets.find(shell, Label.class, Label::isVisible))
            texts.add(label.getText());
        return texts;
    }

    private static String entryPath(ITopic topic) {
        // null until the note's sound file has been stored, which the waits below rely on.
        return AudioNotesUtils.getAudioEntryPath(topic);
    }

    /** Records a note under the topic through the agent, as the record action does. */
    public static ITopic recordNote(ITopic parent, long millis) {
        // The new note is taken as the parent's first attached child, so get(0) assumes the parent
        // had none before.
        agent().startRecord(parent);
        ITopic note = parent.getChildren(ITopic.ATTACHED).get(0);
        // Records for about millis milliseconds of real time while events keep running.
        pass(millis);
        agent().stop();
        // The file is stored after stop returns; the note has a path only once that is done.
        waitFor(() -> entryPath(note) != null);
        return note;
    }

    @Test
    public void recordTestApplicationRecordsFiveSecondsIntoTheNamedFile() throws Exception {
        // Runs the separate record-test application in its own process with a temporary home
        // folder, then checks the MP3 it leaves there.
        File home = Files.createTempDirectory("home").toFile();
        // osgi.framework holds a file URL; the folder four levels above it is where run.sh is
        // looked for.
        File root = new File(new URI(System.getProperty("osgi.framework"))).getParentFile()
                .getParentFile().getParentFile().getParentFile();
        ProcessBuilder builder = new ProcessBuilder(new File(root, "run.sh").getPath(),
                "-application", "org.fenbevo.core.audio.recordtest", "note.mp3");
        builder.environment().remove("WORK");
        // -ea turns its checks on: the device is there, and the session ends with stop().
        builder.environment().put("JAVA_OPTS", "-ea -Duser.home=" + home + " -D" + CAPTURE_FILE
                + "=" + captureFile);
        // The child's output goes to out.txt in the temporary home, and note.mp3 is read from that
        // same folder below.
        Process process = builder.redirectErrorStream(true)
                .redirectOutput(new File(home, "out.txt")).start();
        // waitFor returns false after 120 s without an exit, which fails the test.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        // On a non-zero exit the child's combined output is the failure message.
        assertEquals(0, process.exitValue(), Files.readString(new File(home, "out.txt").toPath()));

        byte[] mp3 = new FileInputStream(new File(home, "note.mp3")).readAllBytes();
        // The decoded tone must last 5 s within 0.5 s.
        assertEquals(5, toneSeconds(mp3), 0.5);
    }

    /**
     * Decodes the MP3 with the bundled decoder, checks that it carries the capture file's 440 Hz
     * tone and returns how many seconds it lasts.
     */
    private static double toneSeconds(byte[] mp3) throws Exception {
        Bitstream stream = new Bitstream(new ByteArrayInputStream(mp3));
        Decoder decoder = new Decoder();
        List<Short> samples = new ArrayList<Short>();
        int rate = 0;
        // Reads frames until readFrame returns null at the end; closeFrame ends each frame before
        // the next is read.
        for (Header header = stream.readFrame(); header != null; header = stream.readFrame()) {
            SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, stream);
            // The rate of the last frame is used for the whole file.
            rate = buffer.getSampleFrequency();
            // Steps by the channel count to keep only the first channel of the interleaved
            // samples.
            for (int i = 0; i < buffer.getBufferLength(); i += buffer.getChannelCount())
                samples.add(buffer.getBuffer()[i]);
            stream.closeFrame();
        }
        // Each period of the tone crosses zero twice; counted from 0.2 s to 1 s.
        int crossings = 0;
        // With rate 22050, i runs from 4411 to 22050; a 440 Hz tone gives about 352 periods in
        // those 0.8 s, so about 704 sign changes.
        for (int i = rate / 5 + 1; i <= rate; i++) {
            if ((samples.get(i - 1) < 0) != (samples.get(i) < 0))
                crossings++;
        }
        // 704 / 2 / 0.8 = 440; the measured frequency must be within 10 Hz of that.
        assertEquals(440, crossings / 2 / 0.8, 10);
        // E.g. 88200 decoded samples at 22050 Hz give 4.0 s.
        return (double) samples.size() / rate;
    }

    @Test
    public void insertDialogRecordsANoteAttachedToTheSelectedTopic() throws Exception {
        execute("org.fenbevo.ui.audionotes.command.insert");
        // The command stays behind the licence check, so no dialog opens.
        assertNull(findShell(Messages.InsertAudioNotesDialog_Title), "behind the licence");

        // What the licensed command runs:
        InsertAudioNotesDialog dialog = new InsertAudioNotesDialog(Workbench.window().getShell()) {
        };
        dialog.setContributedWorkbenchWindow(Workbench.window());
        dialog.open();
        // Opening the dialog has already started recording into a new note titled "Audio 1" under
        // the selected topic.
        ITopic note = central.getChildren(ITopic.ATTACHED).get(0);
        assertEquals("Audio 1", note.getTitleText());
        assertTrue(agent().isRecording());
        pass(1500);
        // The first image button stops the recording after about 1.5 s.
        Widgets.click(imageButtons(dialog.getShell()).get(0), 1, 1, false);

        waitFor(() -> entryPath(note) != null);
        // The recording attribute is gone once the file is stored.
        assertNull(note.getExtension("org.fenbevo.ui.audionotes").getContent()
                .getAttribute("recording"));
        IFileEntry entry = AudioNotesUtils.getAudioEntry(note);
        // The stored size text must equal the entry's byte count.
        assertEquals(String.valueOf(entry.getSize()), AudioNotesUtils.getFileSize(note));
        // The duration is kept in milliseconds and must match the decoded length within 1 s.
        assertEquals(Long.parseLong(AudioNotesUtils.getDuration(note)) / 1000.0,
                toneSeconds(entry.openInputStream().readAllBytes()), 1.0);
        // Once recording ends, the properties dialog opens without a further command.
        waitFor(() -> findShell(Messages.AudioNotesPropertiesDialog_Title) != null);

        // One undo removes the recorded note again.
        editor.getCommandStack().undo();
        assertTrue(central.getChildren(ITopic.ATTACHED).isEmpty());
    }

    @Test
    public void insertDialogWithoutSelectedTopicRecordsNothing() {
        select(null);
        InsertAudioNotesDialog dialog = new InsertAudioNotesDialog(Workbench.window().getShell()) {
        };
        dialog.setContributedWorkbenchWindow(Workbench.window());
        dialog.open();
        // With nothing selected, opening the dialog neither records nor adds a note.
        assertFalse(agent().isRecording());
        assertTrue(central.getChildren(ITopic.ATTACHED).isEmpty());
    }

    @Test
    public void withoutCaptureDeviceTheInsertDialogEndsOnTheRecordFailedPage() {
        // Without the property the recorder device reports itself unavailable, as checked next.
        System.clearProperty(CAPTURE_FILE);
        assertFalse(CoreAudio.getService().isDeviceAvailable("org.fenbevo.audio.recorder.lamemp3"));
        InsertAudioNotesDialog dialog = new InsertAudioNotesDialog(Workbench.window().getShell()) {
        };
        dialog.setContributedWorkbenchWindow(Workbench.window());
        dialog.open();
        assertFalse(agent().isRecording());

        // Clicking the first button adds no note; the properties dialog then shows the
        // record-failed page.
        Widgets.click(imageButtons(dialog.getShell()).get(0), 1, 1, false);
        assertTrue(central.getChildren(ITopic.ATTACHED).isEmpty());
        waitFor(() -> findShell(Messages.AudioNotesPropertiesDialog_Title) != null);
        assertTrue(texts(findShell(Messages.AudioNotesPropertiesDialog_Title))
                .contains(Messages.RecordFailPage_title));
    }

    @Test
    public void propertiesDialogPlaysTheNoteFromTheSliderPosition() throws Exception {
        ITopic note = recordNote(central, 2500);
        select(note);
        // The properties command is behind the licence check too.
        execute("org.fenbevo.ui.audionotes.command.properties");
        assertNull(findShell(Messages.AudioNotesPropertiesDialog_Title), "behind the licence");

        // What the licensed command runs:
        AudioNotesPropertiesDialog dialog = new AudioNotesPropertiesDialog(
                Workbench.window().getShell()) {
        };
        dialog.setContributedWorkbenchWindow(Workbench.window());
        dialog.open();
        assertTrue(texts(dialog.getShell()).contains("Audio 1"));
        // The first image button starts playback.
        Widgets.click(imageButtons(dialog.getShell()).get(0), 1, 1, false);
        assertTrue(agent().isPlaying());
        // Waits for a first playback value so that the jump is measured from a running playback.
        waitFor(() -> !played.isEmpty());
        FigureCanvas slider = Widgets.find(dialog.getShell(), FigureCanvas.class,
                FigureCanvas::isVisible).get(0);
        // Clicks three quarters of the slider's width across, at mid height.
        Widgets.click(slider, slider.getSize().x * 3 / 4, slider.getSize().y / 2, false);

        waitFor(() -> !agent().isPlaying());
        // The jump must land at 0.75 of the MP3 length within 300 ms; for a 20000-byte file that
        // is 0.75 × 2500 = 1875 ms.
        assertEquals(0.75 * mp3Duration(note), jumpedTo(0), 300);
    }

    /** @return the time at which the playback went on after a jump, or -1 */
    private long jumpedTo(int from) {
        // Starts at index 1 or more so that i - 1 is valid; the first gap over 500 ms between
        // consecutive values counts as the jump.
        for (int i = Math.max(1, from); i < played.size(); i++) {
            if (played.get(i).time - played.get(i - 1).time > 500)
                return played.get(i).time;
        }
        return -1;
    }

    /** @return the length of the note's MP3 frames in milliseconds, at 64 kbit/s */
    private static long mp3Duration(ITopic note) {
        // 64 kbit/s is 8000 bytes per second, 8 bytes per millisecond: a 20000-byte entry lasts
        // 2500 ms.
        return AudioNotesUtils.getAudioEntry(note).getSize() / 8;
    }

    private IAction editorAction(String id) {
        // Looks the action up in the editor's menu under the tools group.
        IContributionItem item = editor.getEditorSite().getActionBars().getMenuManager()
                .findUsingPath("tools/" + id);
        // Unwraps the SubContributionItem layers the editor's action bars put around the item.
        while (item instanceof SubContributionItem)
            item = ((SubContributionItem) item).getInnerItem();
        return ((ActionContributionItem) item).getAction();
    }

    @Test
    public void recordActionFollowsTheSelectionAndTogglesRecording() throws Exception {
        IAction action = editorAction("org.fenbevo.ui.audionotes.recordAction");
        action.run();
        // The record action is behind the licence check, so running it records nothing, yet it is
        // enabled while a topic is selected.
        assertFalse(agent().isRecording(), "behind the licence");
        assertTrue(action.isEnabled());
        select(null);
        assertFalse(action.isEnabled());

        // What the licensed action runs on the selected topic, and then while recording:
        RecordAudioNotesActionDelegate delegate = new RecordAudioNotesActionDelegate();
        // behindGate, from the style fixtures, is called with the "record" step; the first call
        // starts recording a new note on central.
        delegate.selectionChanged(action, new StructuredSelection(central));
        behindGate(delegate, "record");
        ITopic note = central.getChildren(ITopic.ATTACHED).get(0);
        assertEquals(note, agent().getCurrentTopic());
        select(central);
        select(null);
        // While recording, the action stays enabled with nothing selected, so it can stop the
        // recording.
        assertTrue(action.isEnabled(), "enabled to stop");
        pass(1000);
        // The second call stops the recording, after which the file is stored.
        behindGate(delegate, "record");
        waitFor(() -> entryPath(note) != null);

        editor.getCommandStack().undo();
        assertTrue(central.getChildren(ITopic.ATTACHED).isEmpty());
    }

    @Test
    public void infoItemPlaysStopsAndDeletesTheNoteUndoably() {
        ITopic note = recordNote(central, 2500);
        ITopicPart part = (ITopicPart) editor.getActivePageInstance().getViewer().findPart(note);
        AudioNotesInfoItemContributor contributor = contributor();
        ((Clickable) infoLine(part, contributor)).doClick();
        // The click on the note's info line has started playback.
        assertTrue(agent().isPlaying());
        waitFor(() -> !played.isEmpty());
        // The line is now the stop action: it plays the last whole second only.
        ((Clickable) infoLine(part, contributor)).doClick();
        waitFor(() -> !agent().isPlaying());
        // Whole seconds of the recorded duration: 2500 ms gives 2, so the jump goes to (2 - 1) /
        // 2, half the MP3 length, e.g. 1250 ms of 2500.
        long seconds = Long.parseLong(AudioNotesUtils.getDuration(note)) / 1000;
        assertEquals((seconds - 1.0) / seconds * mp3Duration(note), jumpedTo(0), 300);

        String path = entryPath(note);
        // In the info item's popup menu, index 0 views the note, 1 saves a copy and 2 deletes it,
        // as these tests use them.
        List<IAction> menu = contributor.getPopupMenuActions(part, note);
        menu.get(2).run();
        // Deleting removes the note's audio extension and its info line.
        assertNull(note.getExtension("org.fenbevo.ui.audionotes"));
        assertNull(infoLine(part, contributor));
        // Undo brings back the same entry path and the line.
        editor.getCommandStack().undo();
        assertEquals(path, entryPath(note));
        assertNotNull(infoLine(part, contributor));
    }

    private static AudioNotesInfoItemContributor contributor() {
        // The first registered contributor of that class; get() throws when none is registered.
        return (AudioNotesInfoItemContributor) InfoItemContributors.getContributors().stream()
                .filter(c -> c instanceof AudioNotesInfoItemContributor).findFirst().get();
    }

    @Test
    public void infoItemViewEndsThePlaybackAndShowsTheNoteAndSaveAsCopiesItsFile()
            throws Exception {
        ITopic note = recordNote(central, 1500);
        select(note);
        ITopicPart part = (ITopicPart) editor.getActivePageInstance().getViewer().findPart(note);
        List<IAction> menu = contributor().getPopupMenuActions(part, note);
        ((Clickable) infoLine(part, contributor())).doClick();
        assertTrue(agent().isPlaying());
        activateWindow();
        // Viewing the note ends its playback and opens the properties dialog showing it.
        menu.get(0).run();
        assertFalse(agent().isPlaying());
        Shell view = findShell(Messages.AudioNotesPropertiesDialog_Title);
        assertTrue(texts(view).contains("Audio 1"));
        view.close();

        File saved = new File(Files.createTempDirectory("saved").toFile(), "saved.mp3");
        // Queued before the action runs, so the polling is already going when the save-as file
        // dialog opens.
        answerFileDialog(saved);
        activateWindow();
        menu.get(1).run();
        // The saved copy must equal the stored entry byte for byte.
        assertArrayEquals(AudioNotesUtils.getAudioEntry(note).openInputStream().readAllBytes(),
                Files.readAllBytes(saved.toPath()));
    }

    /** Makes the window the active shell, as a click on its map leaves it. */
    private static void activateWindow() {
        Shell window = Workbench.window().getShell();
        // Waits until the display reports the window as the active shell.
        window.forceActive();
        assertTrue(Widgets.waitUntil(() -> Display.getCurrent().getActiveShell() == window));
    }

    /**
     * Once the program's native file dialog is open, goes to the file's folder in it, types the
     * file's name and accepts, as Enter does; looks for ten seconds at most.
     */
    private static void answerFileDialog(final File file) {
        final Display display = Display.getCurrent();
        display.timerExec(100, new Runnable() {
            // 100 tries 100 ms apart: ten seconds.
            private int tries = 100;

            public void run() {
                // Walks GTK's list of top-level windows; each node's data is a window.
                long list = GTK.gtk_window_list_toplevels();
                for (long item = list; item != 0; item = OS.g_list_next(item)) {
                    long window = OS.g_list_data(item);
                    long name = OS.G_OBJECT_TYPE_NAME(window);
                    // Copies the type name out of native memory as a C string of strlen bytes.
                    byte[] bytes = new byte[C.strlen(name)];
                    C.memmove(bytes, name, bytes.length);
                    if ("GtkFileChooserDialog".equals(new String(bytes))
                            && GTK.gtk_widget_get_visible(window)) {
                        // Sets the folder as a file URI and the file name, then activates the
                        // default button, as Enter does.
                        GTK3.gtk_file_chooser_set_current_folder_uri(window,
                                Converter.wcsToMbcs("file://" + file.getParent(), true));
                        GTK.gtk_file_chooser_set_current_name(window,
                                Converter.wcsToMbcs(file.getName(), true));
                        GTK3.gtk_window_activate_default(window);
                        // Setting tries to 0 makes the check below stop the polling after this
                        // match.
                        tries = 0;
                    }
                }
                // Frees the list itself; the windows stay.
                OS.g_list_free(list);
                // Schedules itself again while tries remain.
                if (--tries > 0)
                    display.timerExec(100, this);
            }
        });
    }

    /** @return the line of the contributor's item in the topic's box, or null */
    private static IFigure infoLine(ITopicPart part, AudioNotesInfoItemContributor contributor) {
        for (Object child : part.getFigure().getChildren()) {
            // An info line is a Clickable whose first child is a draw2d Label holding the
            // contributor's text for the topic.
            IFigure line = (IFigure) child;
            if (line instanceof Clickable && ((org.eclipse.draw2d.Label) line.getChildren()
                    .get(0)).getText().equals(contributor.getContent(part.getTopic())))
                return line;
        }
        return null;
    }

    @Test
    public void notesShowTimesWithHoursOnlyWhenNeededAndKeepUnreadableValues() {
        // 125000 ms is 2 min 5 s, shown without hours.
        assertEquals("02:05", AudioNotesUtils.formatTime(125000));
        // 90000000 ms is 25 h; hours do not wrap at 24.
        assertEquals("25:00:00", AudioNotesUtils.formatTime(90000000));
        // The string form parses 3725000 ms as 1 h 2 min 5 s.
        assertEquals("01:02:05", AudioNotesUtils.formatTime("3725000"));
        // Text that is not a number comes back unchanged, for both time and size.
        assertEquals("soon", AudioNotesUtils.formatTime("soon"));
        assertEquals("big", AudioNotesUtils.formatFileSize("big"));
    }

    @Test
    public void panelRecordsOnTheSelectedTopicAndPlaysItsNotes() throws Exception {
        // The panel command opens its window directly, unlike the licence-gated commands above.
        execute("org.fenbevo.ui.audionotes.command.panel");
        Shell panel = findShell(Messages.AudioNotesDialog_title);
        // With no notes yet, the panel shows the no-notes title.
        assertTrue(texts(panel).contains(Messages.NoAudioNotes_title));
        // The same first button starts and then stops recording.
        Widgets.click(imageButtons(panel).get(0), 1, 1, false);
        assertTrue(agent().isRecording());
        ITopic note = central.getChildren(ITopic.ATTACHED).get(0);
        pass(1000);
        Widgets.click(imageButtons(panel).get(0), 1, 1, false);
        waitFor(() -> entryPath(note) != null);
        // The end of a recording closes the panel; opened again, it lists the topic's notes.
        waitFor(panel::isDisposed);
        // Selects central again before reopening so that the panel lists its notes.
        select(central);
        execute("org.fenbevo.ui.audionotes.command.panel");
        panel = findShell(Messages.AudioNotesDialog_title);
        Tree tree = Widgets.find(panel, Tree.class, Tree::isVisible).get(0);
        assertEquals("Audio 1", tree.getItem(0).getText());

        Rectangle row = tree.getItem(0).getBounds(0);
        // A double-click on the first row is sent straight to the tree's listeners, 1 px inside
        // the row's first cell.
        Event event = new Event();
        event.button = 1;
        event.x = row.x + 1;
        event.y = row.y + 1;
        tree.notifyListeners(SWT.MouseDoubleClick, event);
        // The double-click plays that note.
        assertTrue(agent().isPlaying());
        assertEquals(note, agent().getCurrentTopic());
    }

}
