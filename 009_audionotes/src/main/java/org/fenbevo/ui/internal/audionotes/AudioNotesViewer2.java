/*
 * Shows the audio note of a selected topic through four pages stacked on one composite and keyed
 * by 1, 4, 8 and 16. setSelection takes the first ITopic out of a selection and hands it to
 * setSourceTopic. setSourceTopic gives that topic to every page and then picks which page to show:
 * play when the topic has a non-empty audio entry, record-fail after setRecordFailed(true),
 * display otherwise, and invalid-selection when there is no topic. The play page listens to the
 * plugin's shared AudioNotesAgent: it turns the agent's started, stopped and valuesChanged
 * callbacks into icons, labels and meter progress, and it turns button presses and meter drags
 * into agent calls. createControl must run before showPage can change anything, and disposing the
 * composite disposes the viewer and all its pages.
 */
package org.fenbevo.ui.internal.audionotes;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.audio.AudioValues;

public class AudioNotesViewer2 {

    /**
     * Page of type 1, which plays the topic's recording. It adds itself as an agent listener when
     * its control is built and removes itself in dispose, so agent callbacks reach it only between
     * those two calls.
     */
    class PlayPage extends AudioNotesViewerPage
            implements IAudioNotesAgentListener {

        public PlayPage(AudioNotesViewer2 viewer) {
            this.type = 1;
            this.viewer = viewer;
        }

        protected Control createControl(Composite parent) {
            Control control = super.createControl(parent);
            // Registration comes after super.createControl returns, so the widgets that callbacks
            // touch are built before any callback can arrive.
            AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
            agent.addAudioListener(this);
            return control;
        }

        /**
         * Wraps the level meter in a one-column grid with all margins and spacing at zero. The
         * meter itself is returned, not the wrapper, so later selection and enable calls act on
         * the meter.
         */
        @Override
        protected ContentComposite createContentComposite(Composite parent) {
            Composite comp = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(1, true);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.marginTop = 0;
            layout.marginBottom = 0;
            layout.verticalSpacing = 0;
            layout.horizontalSpacing = 0;
            comp.setLayout(layout);
            ProgressComposite levelMeter = new ProgressComposite(comp,
                    SWT.HORIZONTAL);
            levelMeter
                    .addPostSelectionChangedListener(new ISelectionChangedListener() {
                        public void selectionChanged(SelectionChangedEvent event) {
                            if (!(event
                                    .getSelection() instanceof IStructuredSelection))
                                return;
                            IStructuredSelection selection = (IStructuredSelection) event
                                    .getSelection();
                            AudioNotesAgent agent = AudioNotesPlugin
                                    .getDefault().getAgent();
                            agent.pauseAt = (Double) selection
                                    .getFirstElement();
                            if (agent.pauseAt != -1)
                                agent.jumpTo(agent.pauseAt);
                        }
                    });
            return levelMeter;
        }

        @Override
        protected void configImageButton() {
            super.configImageButton();
            imageButton.setNormalImageDescriptor(
                    AudioNotesPlugin.imageFrom("/icons/start_play.png")); //$NON-NLS-1$
            // One button covers three cases. While recording, it stops and clears the resume
            // point. While this page's topic is playing, it stops and keeps the current rate in
            // pauseAt. Otherwise it starts the page's topic and jumps to any kept point. Example:
            // stopping at rate 0.4 stores 0.4, and the next press starts playback and jumps to
            // 0.4.
            imageButton.addOpenListener(new IOpenListener() {
                public void open(OpenEvent event) {
                    AudioNotesAgent agent = AudioNotesPlugin.getDefault()
                            .getAgent();
                    if (isRecording()) {
                        agent.pauseAt = -1;
                        agent.stop();
                    } else if (isPlaying()
                            && agent.getPlayingTopic().equals(sourceTopic)) {
                        agent.pauseAt = agent.getCurrentRate(sourceTopic);
                        agent.stop();
                    } else {
                        if (sourceTopic != null) {
                            agent.startPlay(sourceTopic);
                            if (agent.pauseAt != -1)
                                agent.jumpTo(agent.pauseAt);
                        }
                    }
                }
            });
        }

        /**
         * Record starts are ignored. If playback starts for another topic, or either topic is
         * missing, the page is marked detached, which makes valuesChanged hold the meter at zero.
         * If playback starts for this page's topic, the button switches to stop, the meter is
         * enabled and the duration is shown.
         */
        public void started(ITopic source, boolean isRecord) {
            if (isRecord)
                return;
            if (source == null || sourceTopic == null
                    || !source.getId().equals(sourceTopic.getId())) {
                detached = true;
                return;
            }
            detached = false;
            imageButton.setNormalImageDescriptor(AudioNotesPlugin.imageFrom(
                    "/icons/stop_playing.png")); //$NON-NLS-1$
            imageLabel.setText(Messages.AudioNotesViewerPage_Image_Label_Pause);
            content.getControl().setEnabled(true);
            String duration = AudioNotesUtils
                    .formatTime(AudioNotesUtils.getDuration(source));
            // formatTime can return null when the duration is unknown, so the right label falls
            // back to the text formatTime gives for zero.
            duration = duration == null ? AudioNotesUtils.formatTime(0L)
                    : duration;
            rightLabel.setText(duration);
        }

        /**
         * A stopped recording is ignored, as is a stop with no source. For a playback stop, the
         * button and its label are first reset to the start state. Each widget is checked for
         * disposal first, because the stop can arrive while the view is closing.
         */
        public void stopped(ITopic source, boolean isRecord) {
            if (source == null)
                return;
            if (isRecord)
                return;
            AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
            {
                if (imageButton != null && !imageButton.getControl()
                        .isDisposed()) {
                    imageButton.setNormalImageDescriptor(AudioNotesPlugin
                            .imageFrom("/icons/start_play.png")); //$NON-NLS-1$
                }
                if (imageLabel != null)
                    if (!imageLabel.isDisposed())
                        imageLabel
                                .setText(Messages.AudioNotesViewerPage_Image_Label);

                long total = agent.getTotalSeconds(sourceTopic);
                // Playback counts as finished when the rate has reached (total-1)/total of the
                // total seconds, or when the total is 0 but a duration is known. Example: with
                // total 10 the limit is 0.9, so a stop at 0.85 leaves the meter and pauseAt
                // untouched, while 0.95 rewinds everything.
                if ((total > 0 && agent
                        .getCurrentRate(sourceTopic) >= (double) (total - 1)
                                / (double) total)
                        || (total == 0
                                && AudioNotesUtils.getDuration(sourceTopic) != null)) {
                    // Once finished, the resume point is cleared, the meter goes back to zero and
                    // is disabled, and the right label switches from showing the duration to
                    // showing the file size.
                    agent.pauseAt = -1;
                    if (content != null) {
                        content.setSelection(0.0);
                    }
                    if (leftLabel != null && !leftLabel.isDisposed())
                        leftLabel.setText(AudioNotesUtils.formatTime(0L));
                    if (rightLabel != null && !rightLabel.isDisposed()
                            && sourceTopic != null)
                        rightLabel.setText(AudioNotesUtils.formatFileSize(
                                AudioNotesUtils.getFileSize(sourceTopic)));
                    if (content != null && !content.getControl().isDisposed())
                        content.getControl().setEnabled(false);
                }
            }
        }

        /**
         * The early return on a disposed left label keeps late callbacks from writing to dead
         * widgets. While recording or detached, the meter and elapsed label stay at zero.
         */
        public void valuesChanged(ITopic source, AudioValues values,
                boolean isRecord) {
            if (leftLabel.isDisposed())
                return;
            if (isRecord || detached) {
                content.setSelection(0.0);
                leftLabel.setText(AudioNotesUtils.formatTime(0L));
                return;
            }

            // Progress is elapsed time divided by duration. Example: time 30 of duration 120 sets
            // the meter to 0.25.
            content.setSelection((double) values.time / values.duration);
            leftLabel.setText(AudioNotesUtils.formatTime(values.time));
        }

        /**
         * Removes the page from the agent's listeners after the superclass dispose, so no later
         * callback reaches this page.
         */
        public void dispose() {
            super.dispose();
            AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
            agent.removeAudioListener(this);
        }

        /**
         * Acts only when the source is a topic and bit 1 of property is set. It first matches the
         * page state to the agent: reattached with a stop icon when this topic is playing, or
         * detached with a start icon when another topic plays. It then refreshes the title, record
         * time, elapsed time and duration.
         */
        public void update(int property, Object source) {
            if (!(source instanceof ITopic))
                return;
            AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
            if ((property & 1) != 0) {
                ITopic topic = (ITopic) source;
                if (topic != null && agent.getPlayingTopic() != null
                        && topic.getId()
                                .equals(agent.getPlayingTopic().getId())) { // the
                                                                            // topic
                                                                            // is
                                                                            // playing
                    detached = false;
                    if (agent.isPlaying()) { // playing
                        imageButton.setNormalImageDescriptor(
                                AudioNotesPlugin.imageFrom(
                                        "/icons/stop_playing.png")); //$NON-NLS-1$
                        imageLabel.setText(
                                Messages.AudioNotesViewerPage_Image_Label_Pause);
                        content.getControl().setEnabled(true);
                    } else { // not playing, but stopped in the middle
                        // A positive meter rate here means playback was left part-way. In that
                        // case the meter is rewound, the topic is started again and the agent is
                        // told to jump to 1.
                        double rate = (Double) ((IStructuredSelection) content
                                .getSelection()).getFirstElement();
                        if (rate > 0) { // in the middle
                            content.setSelection(0.0);
                            agent.startPlay(agent.getPlayingTopic());
                            agent.jumpTo(1);
                            imageButton.setNormalImageDescriptor(AudioNotesPlugin
                                    .imageFrom("/icons/start_play.png")); //$NON-NLS-1$
                            imageLabel.setText(
                                    Messages.AudioNotesDialog_Button_Start);
                            content.getControl().setEnabled(false);

                        }
                    }
                } else {
                    // Another topic is playing, so this page shows a start icon and is detached.
                    // Its meter is still enabled, so a drag can set a new resume point.
                    if (agent.isPlaying() && hasAudioNotes(topic)) {
                        detached = true;
                        imageButton.setNormalImageDescriptor(AudioNotesPlugin
                                .imageFrom("/icons/start_play.png")); //$NON-NLS-1$
                        imageLabel.setText(
                                Messages.AudioNotesDialog_Button_Start);
                        content.getControl().setEnabled(true);
                    } else if (hasAudioNotes(topic)) {
                        double rate = (Double) ((IStructuredSelection) content
                                .getSelection()).getFirstElement();
                        if (rate > 0) {
                            content.setSelection(0.0);
                            agent.startPlay(topic);
                            agent.jumpTo(1);
                            content.getControl().setEnabled(false);
                        }
                    }
                }
                String str = topic.getTitleText();
                mainLabel.setText(str);
                str = AudioNotesUtils.getRecordTime(topic);
                if (str == null || "".equals(str)) {
                    str = "--:--"; //$NON-NLS-1$
                } else {
                    try {
                        // The stored record time is parsed with the pattern "hh:mm:ss a, MMM d
                        // yyyy" and shown in the default locale's format. A missing, empty or
                        // unparseable value shows --:-- instead.
                        java.util.Date date = new SimpleDateFormat(
                                "hh:mm:ss a, MMM d yyyy").parse(str); //$NON-NLS-1$
                        str = date.toLocaleString();
                    } catch (Exception e) {
                        str = "--:--"; //$NON-NLS-1$
                    }
                }
                secondaryLabel.setAlignment(SWT.CENTER);
                secondaryLabel.setText(str);
                leftLabel.setText(AudioNotesUtils.formatTime(0L));
                String duration = AudioNotesUtils
                        .formatTime(AudioNotesUtils.getDuration(topic));
                duration = duration == null ? AudioNotesUtils.formatTime(0L)
                        : duration;
                rightLabel.setText(duration);
            }
        }
    }

    /**
     * Page of type 4, used for a topic that has no audio yet. Its meter is disabled, and update
     * shows the topic title with zero elapsed time and zero file size.
     */
    class DisplayPage extends AudioNotesViewerPage {

        public DisplayPage(AudioNotesViewer2 viewer) {
            this.type = 4;
            this.viewer = viewer;
        }

        @Override
        protected ContentComposite createContentComposite(Composite parent) {
            ProgressComposite pc = new ProgressComposite(parent, SWT.HORIZONTAL);
            pc.getControl().setEnabled(false);
            return pc;
        }

        @Override
        protected void configImageButton() {
            super.configImageButton();
            imageButton.setNormalImageDescriptor(
                    AudioNotesPlugin.imageFrom("/icons/play.png")); //$NON-NLS-1$
        }

        public void update(int property, Object source) {
            if (!(source instanceof ITopic))
                return;
            ITopic topic = (ITopic) source;
            if ((property & 1) != 0) {
                secondaryLabel.setAlignment(SWT.CENTER);
                mainLabel.setText(topic.getTitleText());
                leftLabel.setText(AudioNotesUtils.formatTime(0L));
                rightLabel.setText(AudioNotesUtils.formatFileSize("0")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Page of type 8, used when the selection holds no topic. It shows an icon, a fixed message
     * and zeroed time and size.
     */
    class InvalidSelectionPage extends AudioNotesViewerPage {

        public InvalidSelectionPage(AudioNotesViewer2 viewer) {
            this.type = 8;
            this.viewer = viewer;
        }

        @Override
        protected ContentComposite createContentComposite(Composite parent) {
            ProgressComposite pc = new ProgressComposite(parent, SWT.HORIZONTAL);
            pc.getControl().setEnabled(false);
            return pc;
        }

        @Override
        protected void configImageButton() {
            super.configImageButton();
            imageButton.setNormalImageDescriptor(
                    AudioNotesPlugin.imageFrom("/icons/play.png")); //$NON-NLS-1$
        }

        public void update(int property, Object source) {
            if ((property & 1) != 0) {
                // The icon image is created only while the label has none. It is disposed together
                // with the page control, because SWT images are operating-system resources that
                // must be disposed explicitly.
                if (mainLabel.getImage() == null) {
                    final Image img = AudioNotesPlugin
                            .imageFrom("/icons/invalid_select.png") //$NON-NLS-1$
                            .createImage();
                    mainLabel.setImage(img);
                    getControl().addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                            img.dispose();
                        }
                    });
                }
                secondaryLabel.setAlignment(SWT.CENTER);
                secondaryLabel.setText(Messages.InvalidSelectionPage_content);
                leftLabel.setText(AudioNotesUtils.formatTime(0L));
                rightLabel.setText(AudioNotesUtils.formatFileSize("0")); //$NON-NLS-1$
            }

        }

    }

    /**
     * Page of type 16, shown instead of the display page when the previous recording failed. Its
     * message is left-aligned because it is longer text.
     */
    class RecordFailPage extends AudioNotesViewerPage {

        public RecordFailPage(AudioNotesViewer2 viewer) {
            this.type = 16;
            this.viewer = viewer;
        }

        @Override
        protected ContentComposite createContentComposite(Composite parent) {
            ProgressComposite pc = new ProgressComposite(parent, SWT.HORIZONTAL);
            pc.getControl().setEnabled(false);
            return pc;
        }

        @Override
        protected void configImageButton() {
            super.configImageButton();
            imageButton.setNormalImageDescriptor(
                    AudioNotesPlugin.imageFrom("/icons/play.png")); //$NON-NLS-1$
        }

        public void update(int property, Object source) {
            if ((property & 1) != 0) {
                mainLabel.setText(Messages.RecordFailPage_title);
                secondaryLabel.setAlignment(SWT.LEFT);
                secondaryLabel.setText(Messages.RecordFailPage_content);
                leftLabel.setText(AudioNotesUtils.formatTime(0L));
                rightLabel.setText(AudioNotesUtils.formatFileSize("0")); //$NON-NLS-1$

            }
        }
    }

    /**
     * Pages are keyed by the same number each page stores in its type. showPage and resetLeftLabel
     * look pages up by this key.
     */
    private Map<Integer, AudioNotesViewerPage> pagesMap = new HashMap<>();
    private boolean detached = false;

    private Control control;
    /**
     * One-shot flag. setSourceTopic reads it once to choose the record-fail page and then clears
     * it.
     */
    private boolean recordFailed;
    private ITopic sourceTopic;

    /**
     * All four pages are built up front on one StackLayout composite, so switching pages only
     * changes topControl. Before this call getControl is null, so a setSourceTopic made earlier
     * skips showPage. The initial page is therefore chosen here: play if a topic is already set,
     * otherwise invalid-selection.
     */
    protected Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoutData);

        StackLayout layout = new StackLayout();
        composite.setLayout(layout);

        AudioNotesViewerPage page = new PlayPage(this);
        page.createControl(composite);
        pagesMap.put(1, page);

        page = new DisplayPage(this);
        page.createControl(composite);
        pagesMap.put(4, page);

        page = new InvalidSelectionPage(this);
        page.createControl(composite);
        pagesMap.put(8, page);

        page = new RecordFailPage(this);
        page.createControl(composite);
        pagesMap.put(16, page);
        if (sourceTopic != null) {
            layout.topControl = pagesMap.get(1)
                    .getControl();
        } else {
            layout.topControl = pagesMap
                    .get(8).getControl();
        }

        control = composite;
        // Disposing the composite triggers dispose on the viewer, which also disposes the pages
        // and removes the play page's agent listener.
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                dispose();
            }
        });
        return composite;
    }

    /**
     * dispose viewer
     */
    public void dispose() {
        // If a topic is set, clearing it goes through setSourceTopic(null), which updates every
        // page and selects the invalid-selection page. Only then is the agent's windowOpened flag
        // cleared and each page disposed.
        setSourceTopic(null);
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        agent.windowOpened = false;
        for (AudioNotesViewerPage page : pagesMap.values()) {
            page.dispose();
        }
    }

    public void setSelection(ISelection selection,
            ISelectionProvider selectionProvider) {
        // Any selection that has no topic as its first element becomes null, which leads to the
        // invalid-selection page.
        setSourceTopic(findTopic(selection));
    }

    public void update(int property) {
    }

    /**
     * Only the first element counts, so a multi-selection whose first element is a topic still
     * yields that topic.
     */
    public static ITopic findTopic(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj instanceof ITopic) {
                return (ITopic) obj;
            }
        }
        return null;
    }

    public Control getControl() {
        return control;
    }

    public void setSourceTopic(ITopic topic) {
        // Passing the current instance again returns early, so the page is not chosen again and
        // recordFailed is not cleared.
        if (topic == sourceTopic)
            return;
        ITopic older = sourceTopic;
        sourceTopic = topic;
        for (Integer i : pagesMap.keySet()) {
            pagesMap.get(i).setSourceTopic(topic);
        }
        if (older != null) {
            unhookTopic(older);
        }
        if (topic != null) {
            hookTopic(topic);
        }
        // Pages are chosen in this priority order: no topic gives 8, audio present gives 1, a
        // failed recording gives 16, and anything else gives 4. Example: a topic whose file size
        // is "0", set right after setRecordFailed(true), shows page 16.
        int state = -1;
        if (topic != null) {
            if (hasAudioNotes(topic)) {
                state = 1;
            } else if (recordFailed) {
                state = 16;
            } else {
                state = 4;
            }
        } else {
            state = 8;
        }
        showPage(state);
        // The flag is cleared after one use, so the next topic change shows the display page again
        // unless the flag is set anew.
        recordFailed = false;
    }

    private void hookTopic(ITopic topic) {

    }

    public void showPage(int page) {
        // Returns without effect until createControl has stored the composite.
        Composite composite = (Composite) getControl();
        if (composite == null)
            return;
        StackLayout layout = (StackLayout) composite.getLayout();
        AudioNotesViewerPage p = (AudioNotesViewerPage) pagesMap.get(page);
        // The chosen page gets the current topic before it becomes the top control, and
        // layout(true) then re-lays the stack so the new page appears.
        p.setSourceTopic(sourceTopic);
        layout.topControl = p.getControl();
        composite.layout(true);
    }

    private void unhookTopic(ITopic topic) {
    }

    /**
     * Returns true only for a non-null topic that has an audio entry path and a file size that is
     * present and not the string "0".
     */
    public static boolean hasAudioNotes(ITopic topic) {
        String fileSize = AudioNotesUtils.getFileSize(topic);
        if (topic == null || AudioNotesUtils.getAudioEntryPath(topic) == null
                || fileSize == null || "0".equals(fileSize)) //$NON-NLS-1$
            return false;
        else
            return true;
    }

    public void setRecordFailed(boolean recordFailed) {
        this.recordFailed = recordFailed;
    }

    public boolean getRecordFailed() {
        return recordFailed;
    }

    ITopic getSourceTopic() {
        return sourceTopic;
    }

    void resetLeftLabel() {
        // The cast matches createControl, which stores a PlayPage under key 1. The play page's
        // elapsed-time label is reset to zero directly, without going through the agent.
        PlayPage page = (PlayPage) pagesMap.get(1);
        page.leftLabel.setText(AudioNotesUtils.formatTime(0L));
    }

}
