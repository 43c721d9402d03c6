/*
 * Shows the audio-note state of one topic in a side panel. The panel has a record/stop button, the
 * topic title, a level meter and a time readout, and optionally a tree listing the topic's audio
 * properties and its attached child topics that have audio. The viewer follows the shared audio
 * agent: it registers as its listener in createControl, and every agent callback, selection change
 * or title event ends in update(flag, values), which refreshes only the parts named by the flag
 * bits. The current source topic is the shared state. Most labels, buttons and tree rows read it,
 * and the play, record and stop actions act on it through the agent. createControl must run before
 * update has visible effect, because update skips any widget that is still null or already
 * disposed.
 */
package org.fenbevo.ui.internal.audionotes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.gef.draw2d.RotatableWrapLabel;
import org.fenbevo.ui.resources.FontUtils;
import org.fenbevo.ui.util.TextFormatter;
import org.fenbevo.ui.viewers.ImageButton;

/**
 * Takes both roles at once: as the core-event listener it refreshes the title when a watched topic
 * is renamed, and as the agent listener it redraws the controls whenever recording or playback
 * starts, stops or reports new values.
 */
public class AudioNotesViewer implements ICoreEventListener,
        IAudioNotesAgentListener {

    /**
     * Bit flags for update; combine them with "|" to refresh several parts at once, for example
     * TIME | LEVEL = 2 | 8 = 10 for live meter updates.
     */
    public static final int TITLE = 1 << 0;

    public static final int TIME = 1 << 1;

    public static final int CONTROL = 1 << 2;

    public static final int LEVEL = 1 << 3;

    public static final int CONTENT = 1 << 4;

    /**
     * All five flag bits together (1 | 2 | 4 | 8 | 16 = 31), used after selection changes and
     * start/stop events.
     */
    public static final int ALL = TITLE | TIME | CONTROL | LEVEL
            | CONTENT;

    private static final String PATH = "/icons/"; //$NON-NLS-1$

    private static final String IMG_BUTTON_REC = PATH + "record.png"; //$NON-NLS-1$

    private static final String IMG_BUTTON_REC_P = PATH + "record_p.png"; //$NON-NLS-1$

    private static final String IMG_BUTTON_REC_D = PATH + "record_d.png"; //$NON-NLS-1$

    /**
     * The "stop" face of the control button, swapped in by update while the agent is playing or
     * recording.
     */
    private static final String IMG_BUTTON_STOP = PATH + "recording.png"; //$NON-NLS-1$

    private static final String IMG_BUTTON_STOP_P = PATH
            + "recording_p.png"; //$NON-NLS-1$

    /**
     * Fallback time text shown when neither live values nor a stored duration for the source topic
     * are available.
     */
    private static final String EMPTY_DURATION = "00:00"; //$NON-NLS-1$

    private Composite container;

    private Composite controlPanel;

    private ImageButton controlButton;

    private RotatableWrapLabel titleText;

    private Label timeLabel;

    private Control playButton;

    private ProgressBar levelMeter;

    /**
     * Topic the panel currently describes; only changed through setSourceTopic so that title-event
     * registrations follow it.
     */
    private ITopic sourceTopic;

    /**
     * Created lazily on the first hookTopic and reused afterwards; it holds the title
     * registrations for both the source topic and its parent.
     */
    private ICoreEventRegister eventRegister;

    private TreeViewer contentViewer;

    /**
     * Placeholder with the "no audio notes" text; update shows either it or the tree, never both.
     */
    private Control noContentControl;

    private Composite contentContainer;

    /**
     * Fixed at construction; when false, createContent builds nothing and the three content fields
     * stay null.
     */
    private boolean showContent;

    /**
     * Stored by setSelection and cleared when playback or recording switches the source topic;
     * nothing else in this class reads it.
     */
    private ISelectionProvider sourceSelectionProvider;

    private FigureCanvas canvas;

    /**
     * One name/value row in the content tree; column 0 shows the name and column 1 the value,
     * which is computed anew on each label request so it reflects the agent's current state.
     */
    private static abstract class PropertyProvider {

        private String name;

        protected ITopic topic;

        public PropertyProvider(String name, ITopic topic) {
            this.name = name;
            this.topic = topic;
        }

        public String getName() {
            return name;
        }

        public ITopic getTopic() {
            return topic;
        }

        public abstract String getValue();

    }

    private static class TopicPropertyProvider extends PropertyProvider {

        public TopicPropertyProvider(ITopic topic) {
            super(Messages.Property_Topic, topic);
        }

        @Override
        public String getValue() {
            // While audio is active, or when this topic itself carries audio, the row names the
            // parent topic instead; otherwise it shows this topic's own title, with line breaks
            // removed.
            if (isRecording() || isPlaying() || hasAudioNotes(topic)) {
                ITopic parent = topic.getParent();
                if (parent != null)
                    return TextFormatter.removeNewLineCharacter(
                            parent.getTitleText());
            }
            return TextFormatter.removeNewLineCharacter(topic.getTitleText());
        }

    }

    private static class LabelPropertyProvider extends PropertyProvider {

        public LabelPropertyProvider(ITopic topic) {
            super(Messages.Property_Label, topic);
        }

        @Override
        public String getValue() {
            return TextFormatter.removeNewLineCharacter(
                    topic != null ? topic.getTitleText() : ""); //$NON-NLS-1$
        }

    }

    private static class RecordTimePropertyProvider extends PropertyProvider {

        public RecordTimePropertyProvider(ITopic topic) {
            super(Messages.Property_RecordTime, topic);
        }

        @Override
        public String getValue() {
            // A missing record time becomes an empty cell rather than a null label.
            String recordTime = AudioNotesUtils.getRecordTime(topic);
            return recordTime == null ? "" : recordTime; //$NON-NLS-1$
        }

    }

    private static class StartTimePropertyProvider extends PropertyProvider {

        public StartTimePropertyProvider(ITopic topic) {
            super(Messages.Property_StartTime, topic);
        }

        @Override
        public String getValue() {
            ITopicAudioClient client = AudioNotesPlugin.getDefault()
                    .getAgent().getCurrentClient();
            // The start time is shown only when the agent's current client works on one of this
            // topic's children (as returned by getAllChildren); in every other case the cell is
            // blank.
            if (client == null || !(topic.getAllChildren()
                    .contains(client.getTopic())))
                return ""; //$NON-NLS-1$
            long startTime = client.getStartTime();
            // A zero or negative start time counts as "not started" and leaves the cell blank.
            if (startTime <= 0)
                return ""; //$NON-NLS-1$
            // Formats the long as milliseconds since the epoch in 12-hour clock form with seconds
            // and an AM/PM marker.
            return String.format("%1$tr", startTime); //$NON-NLS-1$
        }

    }

    private static class DurationPropertyProvider extends PropertyProvider {

        public DurationPropertyProvider(ITopic topic) {
            super(Messages.Property_Duration, topic);
        }

        @Override
        public String getValue() {
            String duration = null;
            // A null topic or a topic without a stored duration gives an empty cell; otherwise the
            // stored string goes through formatTime.
            if (topic != null) {
                duration = AudioNotesUtils.getDuration(topic);
            }
            return duration == null ? "" //$NON-NLS-1$
                    : AudioNotesUtils.formatTime(duration);
        }

    }

    private static class FileSizePropertyProvider extends PropertyProvider {

        public FileSizePropertyProvider(ITopic topic) {
            super(Messages.Property_FileSize, topic);
        }

        @Override
        public String getValue() {
            String size = null;
            // Same pattern as the duration row: no topic or no stored size leaves the cell empty,
            // otherwise the stored value is formatted for display.
            if (topic != null) {
                size = AudioNotesUtils.getFileSize(topic);
            }
            return size == null ? "" //$NON-NLS-1$
                    : AudioNotesUtils.formatFileSize(size);
        }

    }

    /**
     * Turns the input topic into the tree's rows: first a set of property rows that depends on
     * whether the agent is recording or playing, then one row for each attached child that has
     * audio. Each child row expands into its record time and duration.
     */
    private class AudioNotesContentProvider
            implements ITreeContentProvider {

        public void inputChanged(Viewer viewer, Object oldInput,
                Object newInput) {
        }

        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof ITopic) {
                ITopic topic = (ITopic) inputElement;
                List<ITopic> children = topic
                        .getChildren(ITopic.ATTACHED);
                // Sized for the children plus the up to five property rows added below.
                List<Object> elements = new ArrayList<Object>(
                        children.size() + 5);
                // While recording, only three rows are added: topic, label and start time. While
                // playing, or when a source topic exists and the input carries audio, five rows
                // are added: topic, label, record time, duration and file size. Otherwise no
                // property rows are added.
                if (isRecording()) {
                    elements.add(new TopicPropertyProvider(topic));
                    elements.add(new LabelPropertyProvider(topic));
                    elements.add(new StartTimePropertyProvider(topic));
                } else if (isPlaying() || (sourceTopic != null
                        && hasAudioNotes(topic))) {
                    elements.add(new TopicPropertyProvider(topic));
                    elements.add(new LabelPropertyProvider(topic));
                    elements.add(new RecordTimePropertyProvider(topic));
                    elements.add(new DurationPropertyProvider(topic));
                    elements.add(new FileSizePropertyProvider(topic));
                }
                // Attached children without an audio entry path are skipped, so a topic with no
                // audio children and no matching state yields an empty array, and update then
                // shows the no-content placeholder.
                for (ITopic c : children) {
                    if (hasAudioNotes(c)) {
                        elements.add(c);
                    }
                }
                return elements.toArray();
            }
            return new Object[0];
        }

        /**
         * Every topic row expands into exactly two property rows, record time and duration;
         * property rows themselves have no children.
         */
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof ITopic) {
                ITopic parent = (ITopic) parentElement;
                return new Object[] {
                        new RecordTimePropertyProvider(parent),
                        new DurationPropertyProvider(parent) };
            }
            return new Object[0];
        }

        /**
         * Lets the viewer map a property row back to its topic and a topic row back to its parent.
         */
        public Object getParent(Object element) {
            if (element instanceof ITopic) {
                return ((ITopic) element).getParent();
            } else if (element instanceof PropertyProvider) {
                return ((PropertyProvider) element).getTopic();
            }
            return null;
        }

        public boolean hasChildren(Object element) {
            // Returns true for every topic without checking, which is consistent with getChildren
            // always giving topics two rows.
            if (element instanceof ITopic) {
                return true;
            }
            return false;
        }

        public void dispose() {
        }

    }

    /**
     * Supplies both columns: the name/value of property rows, and for topic rows a play icon and
     * the title in column 0.
     */
    private class AudioNotesLabelProvider extends BaseLabelProvider
            implements ITableLabelProvider {

        /**
         * Created on first use and owned by this provider; dispose releases it.
         */
        private Image playImage;

        public Image getPlayImage() {
            if (playImage == null) {
                // Creates the image on the current display, so this must be called on the UI
                // thread.
                playImage = AudioNotesPlugin.imageFrom("icons/e/play.png") //$NON-NLS-1$
                        .createImage(false, Display.getCurrent());
            }
            return playImage;
        }

        public Image getColumnImage(Object element, int columnIndex) {
            if (element instanceof ITopic && columnIndex == 0) {
                // Only the first column of a topic row gets the play icon; AudioListEventHandler
                // tests clicks against exactly these bounds.
                return getPlayImage();
            }
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof PropertyProvider) {
                PropertyProvider p = (PropertyProvider) element;
                if (columnIndex == 0) {
                    return p.getName();
                } else if (columnIndex == 1) {
                    return p.getValue();
                }
            } else if (element instanceof ITopic && columnIndex == 0) {
                ITopic topic = (ITopic) element;
                return TextFormatter.removeNewLineCharacter(
                        topic != null ? topic.getTitleText() : ""); //$NON-NLS-1$
            }
            // Any other element type falls back to its toString in column 0 and a blank second
            // column.
            return element != null && columnIndex == 0 ? element.toString()
                    : ""; //$NON-NLS-1$
        }

        @Override
        public void dispose() {
            // Frees the SWT image, because SWT images hold native resources that the viewer does
            // not release on its own.
            if (playImage != null) {
                playImage.dispose();
                playImage = null;
            }
            super.dispose();
        }

    }

    /**
     * Makes the single control button a toggle: any active playback or recording is stopped,
     * otherwise recording starts on the current source topic. With no source topic nothing
     * happens.
     */
    private class ControlButtonOpenListener implements IOpenListener {

        public void open(OpenEvent event) {
            if (isPlaying() || isRecording()) {
                AudioNotesPlugin.getDefault().getAgent().stop();
            } else {
                ITopic topic = sourceTopic;
                if (topic != null) {
                    AudioNotesPlugin.getDefault().getAgent()
                            .startRecord(topic);
                }
            }
        }

    }

    /**
     * Toolbar action behind the small play button next to the time label; it plays the current
     * source topic through startPlayingTopic.
     */
    private class PlayAction extends Action {

        public PlayAction() {
            super(Messages.PlayAction_text,
                    AudioNotesPlugin.imageFrom("icons/e/play.png")); //$NON-NLS-1$
            setToolTipText(Messages.PlayAction_toolTip);
            setDisabledImageDescriptor(
                    AudioNotesPlugin.imageFrom("icons/d/play.png")); //$NON-NLS-1$
        }

        @Override
        public void run() {
            startPlayingTopic(sourceTopic);
        }

    }

    /**
     * Starts playback when a topic's play icon is clicked (press and release
     * without dragging) or when a topic row is double-clicked.
     */
    private class AudioListEventHandler implements Listener {

        /**
         * Topic whose play icon received the last left-button press; it is kept until the release
         * fires playback, or cleared by any other press or by a drag.
         */
        private ITopic toPlay = null;

        public void handleEvent(Event event) {
            if (event.type == SWT.MouseDown) {
                // A left press that lands inside the image bounds of column 0 on a topic row arms
                // playback and returns early, skipping the reset below.
                if (event.button == 1) {
                    Tree tree = (Tree) event.widget;
                    TreeItem item = tree
                            .getItem(new Point(event.x, event.y));
                    if (item != null) {
                        Object data = item.getData();
                        if (data instanceof ITopic) {
                            Rectangle imgBounds = item.getImageBounds(0);
                            if (imgBounds.contains(event.x, event.y)) {
                                toPlay = (ITopic) data;
                                return;
                            }
                        }
                    }
                }
                // Any other press, on a property row, on text, or with another button, disarms a
                // pending play.
                toPlay = null;
            } else if (event.type == SWT.MouseUp) {
                if (toPlay != null) {
                    // The field is cleared before the call so that a re-entrant event cannot start
                    // the same topic twice.
                    ITopic topic = toPlay;
                    toPlay = null;
                    startPlayingTopic(topic);
                }
            } else if (event.type == SWT.MouseMove) {
                // Movement with a button held counts as a drag and cancels the pending play, so
                // dragging away from the icon before releasing does nothing.
                if (event.button != 0 || (event.stateMask
                        & SWT.BUTTON_MASK) != 0) {
                    toPlay = null;
                }
            } else if (event.type == SWT.MouseDoubleClick) {
                // A left double-click on any part of a topic row starts it directly, without the
                // icon-bounds check.
                if (event.button == 1) {
                    Tree tree = (Tree) event.widget;
                    TreeItem item = tree
                            .getItem(new Point(event.x, event.y));
                    if (item != null) {
                        Object data = item.getData();
                        if (data instanceof ITopic) {
                            startPlayingTopic((ITopic) data);
                        }
                    }
                }
            }
        }

    }

    /**
     * The flag decides once whether createControl also builds the content tree and its
     * placeholder.
     */
    public AudioNotesViewer(boolean showContent) {
        this.showContent = showContent;
    }

    public Control getControl() {
        return container;
    }

    /**
     * Builds the control panel and then the optional content area, stacked in one column with no
     * margins. It then subscribes to the agent; dispose removes that subscription.
     */
    public void createControl(Composite parent) {
        parent.setBackground(
                parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        container = new Composite(parent, SWT.NONE);
        container.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 5;
        container.setLayout(layout);
        container.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        createControlPanel(container);
        createContent(container);

        AudioNotesPlugin.getDefault().getAgent().addAudioListener(this);
    }

    /**
     * Three-column grid: the button and the level meter each span two rows, the title canvas fills
     * the middle cell of row one, and the time composite falls into the only free cell, the middle
     * of row two.
     */
    private void createControlPanel(Composite parent) {
        controlPanel = new Composite(parent, SWT.NONE);
        controlPanel.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 10;
        layout.marginHeight = 15;
        layout.verticalSpacing = 1;
        layout.horizontalSpacing = 10;
        controlPanel.setLayout(layout);
        controlPanel.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));

        // Creation order decides grid placement, so reordering these calls moves the widgets
        // between cells.
        createControlButton(controlPanel);
        createTitleText(controlPanel);
        createLevelMeter(controlPanel);
        createTimeLabel(controlPanel);
    }

    private void createControlButton(Composite parent) {
        controlButton = new ImageButton(parent,
                SWT.PUSH);
        controlButton.setNormalImageDescriptor(
                AudioNotesPlugin.imageFrom(IMG_BUTTON_REC));
        controlButton.setDisabledImageDescriptor(
                AudioNotesPlugin.imageFrom(IMG_BUTTON_REC_D));
        controlButton.setPressedImageDescriptor(
                AudioNotesPlugin.imageFrom(IMG_BUTTON_REC_P));
        controlButton.addOpenListener(new ControlButtonOpenListener());

        // Disabled until the first update with CONTROL enables it, either for a selected topic or
        // during playback or recording.
        Control control = controlButton.getControl();
        control.setEnabled(false);
        control.setBackground(parent.getBackground());
        GridData layoutData = new GridData(SWT.CENTER,
                SWT.END, false, true);
        layoutData.verticalSpan = 2;
        control.setLayoutData(layoutData);
    }

    private void createTitleText(Composite parent) {
        // The title is drawn with a draw2d label inside a canvas without scroll bars, so long
        // titles are shortened rather than scrolled.
        canvas = new FigureCanvas(parent);
        canvas.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));
        canvas.setVisible(true);
        canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        canvas.setBackground(parent.getBackground());

        titleText = new RotatableWrapLabel(SWT.NONE);
        titleText.setBackgroundColor(parent.getBackground());
        titleText.setForegroundColor(
                parent.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        titleText.setSingleLine(true);
        titleText.setAbbreviated(true);
        titleText.setText(Messages.SelectTopic);

        canvas.setContents(titleText);
        // Passes the canvas width on as the label's preferred width; without it the single-line
        // abbreviated label would not know where to cut the text.
        canvas.addListener(SWT.Resize, new Listener() {

            public void handleEvent(Event event) {
                titleText.setPrefWidth(canvas.getSize().x);
            }
        });
    }

    private void createTimeLabel(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        // Two columns: the hidden-by-default play toolbar, then the time label taking the
        // remaining width.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
        toolBar.add(new PlayAction());
        toolBar.createControl(composite);
        playButton = toolBar.getControl();
        playButton.setBackground(composite.getBackground());
        playButton.setLayoutData(
                new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        ((GridData) playButton.getLayoutData()).exclude = true;
        playButton.setVisible(false);

        timeLabel = new Label(composite, SWT.LEFT);
        timeLabel.setBackground(composite.getBackground());
        // Drawn disabled until update receives live values from the agent.
        timeLabel.setEnabled(false);
        // Uses a height-17 variant of the default font so the time reads as a large display.
        timeLabel.setFont(FontUtils
                .getNewHeight(JFaceResources.DEFAULT_FONT, 17));
        timeLabel.setForeground(
                parent.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        timeLabel.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true));
    }

    private void createLevelMeter(Composite parent) {
        levelMeter = new ProgressBar(parent, SWT.VERTICAL);
        levelMeter.setBackground(parent.getBackground());
        // Range 0..100, matching the level values that update passes straight into setSelection.
        levelMeter.setMaximum(100);
        levelMeter.setMinimum(0);
        levelMeter.setSelection(0);
        levelMeter.setEnabled(false);

        Point volumeSize = levelMeter.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Narrows the bar to two thirds of its natural width, never below 1; for example, a
        // natural width of 16 gives 16 * 2 / 3 = 10.
        int wHint = Math.max(1, volumeSize.x * 2 / 3);
        GridData layoutData = new GridData(SWT.END,
                SWT.FILL, false, true);
        layoutData.widthHint = wHint;
        // The small height hint only sets a minimum; vertical fill across the two spanned rows
        // makes the bar as tall as the button and time row.
        layoutData.heightHint = 5;
        layoutData.verticalSpan = 2;
        levelMeter.setLayoutData(layoutData);
    }

    private void createContent(Composite parent) {
        // Leaves contentContainer, noContentControl and contentViewer null; every later use checks
        // them for null first.
        if (!showContent)
            return;

        contentContainer = new Composite(parent, SWT.NONE);
        contentContainer.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        contentContainer.setLayout(layout);
        contentContainer.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite noContentComposite = new Composite(contentContainer,
                SWT.NONE);
        noContentComposite.setBackground(contentContainer.getBackground());
        GridLayout noContentLayout = new GridLayout(1, false);
        noContentLayout.marginHeight = 10;
        noContentLayout.marginWidth = 10;
        noContentComposite.setLayout(noContentLayout);
        noContentComposite.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        fillNoContentContainer(noContentComposite);
        noContentControl = noContentComposite;

        createContentViewer(contentContainer);
        ((GridData) contentViewer.getControl().getLayoutData()).exclude = true;
        contentViewer.getControl().setVisible(false);
    }

    private void createContentViewer(Composite parent) {
        contentViewer = new TreeViewer(parent, SWT.SINGLE | SWT.V_SCROLL
                | SWT.FULL_SELECTION | SWT.NO_SCROLL);
        contentViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        final Tree tree = contentViewer.getTree();
        tree.setBackground(contentContainer.getBackground());
        tree.setLinesVisible(false);
        tree.setHeaderVisible(false);
        final TreeColumn col1 = new TreeColumn(tree, SWT.LEFT);
        final TreeColumn col2 = new TreeColumn(tree, SWT.LEFT);
        Point size = tree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Initial split of the computed width; the listener takes over once the tree has a real
        // size.
        col1.setWidth(size.x / 2);
        col2.setWidth(size.x / 2);
        tree.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                // Keeps both columns at half of the client width, for example 301 pixels gives 150
                // + 150 with one pixel unused.
                Rectangle s = tree.getClientArea();
                col1.setWidth(s.width / 2);
                col2.setWidth(s.width / 2);
            }
        });

        contentViewer.setContentProvider(new AudioNotesContentProvider());
        contentViewer.setLabelProvider(new AudioNotesLabelProvider());
        // -1 expands all levels, so each child topic shows its record time and duration rows
        // without user action.
        contentViewer.setAutoExpandLevel(-1);

        // One handler instance serves all four event types because it keeps the pending topic
        // between press and release.
        Listener listener = new AudioListEventHandler();
        tree.addListener(SWT.MouseDown, listener);
        tree.addListener(SWT.MouseUp, listener);
        tree.addListener(SWT.MouseMove, listener);
        tree.addListener(SWT.MouseDoubleClick, listener);
    }

    private void fillNoContentContainer(Composite parent) {
        Label noContentTitle = new Label(parent, SWT.WRAP);
        Label noContentMessage = new Label(parent, SWT.WRAP);
        noContentTitle.setText(Messages.NoAudioNotes_title);
        noContentMessage.setText(Messages.NoAudioNotes_message);
        // Reads contentContainer's background, so this must run after createContent has assigned
        // that field.
        noContentTitle.setBackground(contentContainer.getBackground());
        noContentMessage.setBackground(noContentTitle.getBackground());
        // Only on the win32 platform, both labels use the default font one step smaller.
        if ("win32".equals(SWT.getPlatform())) { //$NON-NLS-1$
            noContentTitle.setFont(FontUtils.getRelativeHeight(
                    JFaceResources.DEFAULT_FONT, -1));
            noContentMessage.setFont(noContentTitle.getFont());
        }
        noContentTitle.setForeground(
                parent.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        noContentMessage
                .setForeground(noContentTitle.getForeground());
        GridData noContentLayoutData = new GridData(SWT.FILL, SWT.FILL,
                true, false);
        // A small width hint lets the wrapping labels follow the panel width instead of widening
        // the layout to the length of the whole sentence.
        noContentLayoutData.widthHint = 100;
        noContentTitle.setLayoutData(noContentLayoutData);
        // Each label gets its own GridData instance because SWT layout data must not be shared
        // between controls.
        noContentLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
                false);
        noContentLayoutData.widthHint = 100;
        noContentMessage.setLayoutData(noContentLayoutData);
    }

    /**
     * Unsubscribes from the agent and from title events, then drops every widget reference. Later
     * callbacks therefore find null fields and update skips them.
     */
    public void dispose() {
        AudioNotesPlugin.getDefault().getAgent()
                .removeAudioListener(this);
        setSourceTopic(null);
        sourceSelectionProvider = null;
        container = null;
        controlPanel = null;
        controlButton = null;
        canvas = null;
        titleText = null;
        timeLabel = null;
        levelMeter = null;
        contentViewer = null;
        playButton = null;
        noContentControl = null;
        contentContainer = null;
    }

    public void setFocus() {
        // Focuses the tree only when it exists, is not disposed, and is both visible and enabled.
        // Otherwise the title canvas is tried, and if it refuses focus, the container is used.
        if (contentViewer != null && !contentViewer.getControl().isDisposed()
                && contentViewer.getControl().isVisible()
                && contentViewer.getControl().isEnabled()) {
            contentViewer.getControl().setFocus();
        } else if (canvas != null && !canvas.isDisposed()
                && !canvas.setFocus()) {
            container.setFocus();
        }
    }

    public void setSelection(ISelection selection,
            ISelectionProvider selectionProvider) {
        // A selection whose first element is not a topic, or an empty selection, clears the source
        // topic; the whole panel is then refreshed to match.
        setSourceTopic(findTopic(selection));
        this.sourceSelectionProvider = selectionProvider;
        update(ALL, null);
    }

    private ITopic findTopic(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object o = ((IStructuredSelection) selection).getFirstElement();
            if (o instanceof ITopic)
                return (ITopic) o;
        }
        return null;
    }

    public void setSourceTopic(ITopic topic) {
        // Identity check so that reselecting the same topic keeps its event registrations as they
        // are.
        if (topic == this.sourceTopic)
            return;

        ITopic oldTopic = this.sourceTopic;
        this.sourceTopic = topic;

        // Old registrations are removed before the new topic is hooked, so events from the
        // previous topic stop reaching this viewer.
        if (oldTopic != null)
            unhookTopic(oldTopic);
        if (topic != null)
            hookTopic(topic);
    }

    /**
     * Listens for title changes on the topic and on its parent, since the displayed texts may use
     * either title.
     */
    private void hookTopic(ITopic topic) {
        if (eventRegister == null) {
            eventRegister = new CoreEventRegister();
            eventRegister.setNextListener(this);
        }
        eventRegister.setNextSourceFrom(topic);
        eventRegister.register("titleText"); //$NON-NLS-1$
        ITopic parent = topic.getParent();
        if (eventRegister == null) {
            eventRegister = new CoreEventRegister();
            eventRegister.setNextListener(this);
        }
        eventRegister.setNextSourceFrom(parent);
        eventRegister.register("titleText"); //$NON-NLS-1$
    }

    /**
     * unregisterAll removes every registration on the shared register, covering both the topic and
     * its parent.
     */
    private void unhookTopic(ITopic topic) {
        if (eventRegister != null)
            eventRegister.unregisterAll();
    }

    /**
     * Refreshes only the parts selected by flag. values carries live time, duration and level from
     * the agent and is null for selection, start, stop and title refreshes. Widgets that are null
     * or disposed are skipped.
     */
    public void update(int flag, AudioValues values) {

        // Computed once up front because the time, control and play-button sections all depend on
        // it.
        boolean hasAudioNotes = hasAudioNotes(sourceTopic);

        if ((flag & TITLE) != 0 && titleText != null) {
            String text = AudioNotesUtils.formatTitle(sourceTopic,
                    hasAudioNotes);
            titleText.setText(TextFormatter.removeNewLineCharacter(text));
            titleText.setEnabled(sourceTopic != null);
        }

        boolean playing = isPlaying();
        boolean recording = isRecording();

        if ((flag & TIME) != 0 && timeLabel != null
                && !timeLabel.isDisposed()) {
            // Picks the time text: with live values while playing, both are shown as
            // time/duration; while recording, or when duration is negative, only the elapsed time
            // is shown; with no time, the duration alone. Without values, the topic's stored
            // duration is used, and the "00:00" fallback applies if nothing fits.
            String timeText = null;
            if (values != null) {
                long time = values.time;
                long duration = values.duration;
                if (time >= 0 && duration >= 0 && !recording) {
                    timeText = String.format("%s/%s", //$NON-NLS-1$
                            AudioNotesUtils.formatTime(time),
                            AudioNotesUtils.formatTime(duration));
                } else if (time >= 0) {
                    timeText = AudioNotesUtils.formatTime(time);
                } else if (duration >= 0) {
                    timeText = AudioNotesUtils.formatTime(duration);
                }
            } else if (hasAudioNotes) {
                timeText = AudioNotesUtils.getDuration(sourceTopic);
                if (timeText != null)
                    timeText = AudioNotesUtils.formatTime(timeText);
            }
            if (timeText == null)
                timeText = EMPTY_DURATION;
            timeLabel.setText(timeText);
            // The label looks active only while live values are arriving, and turns grey again
            // after start and stop refreshes, which pass null values.
            timeLabel.setEnabled(values != null);
        }

        if ((flag & LEVEL) != 0 && levelMeter != null
                && !levelMeter.isDisposed()) {
            levelMeter.setEnabled(values != null);
            // A missing or negative level resets the meter to 0.
            if (values != null && values.level >= 0) {
                levelMeter.setSelection(values.level);
            } else {
                levelMeter.setSelection(0);
            }
        }

        // Because && binds tighter than ||, this runs for any CONTENT request, and for a TITLE
        // request only while playing or recording, so renaming a topic during audio activity also
        // refreshes the tree.
        if ((flag & CONTENT) != 0 || ((flag & TITLE) != 0)
                && (playing || recording)) {
            boolean hasContent = false;
            if (contentViewer != null
                    && !contentViewer.getControl().isDisposed()) {
                contentViewer.setInput(sourceTopic);

                // Counts only top-level items after setInput; an input that produces no rows
                // leaves the placeholder visible.
                hasContent = contentViewer.getTree().getItems().length > 0;
                ((GridData) contentViewer.getControl()
                        .getLayoutData()).exclude = !hasContent;
                contentViewer.getControl().setVisible(hasContent);
            }
            if (noContentControl != null
                    && !noContentControl.isDisposed()) {
                ((GridData) noContentControl.getLayoutData()).exclude = hasContent;
                // The placeholder's exclude and visible settings are the reverse of the tree's, so
                // exactly one of them takes layout space.
                noContentControl.setVisible(!hasContent);
            }
            if (contentContainer != null
                    && !contentContainer.isDisposed()) {
                contentContainer.layout();
            }
        }

        if ((flag & CONTROL) != 0) {
            if (controlButton != null
                    && !controlButton.getControl().isDisposed()) {
                // While audio is active, the button becomes an always-enabled stop button, with a
                // tooltip that says whether it stops playback or recording.
                if (playing || recording) {
                    controlButton.setNormalImageDescriptor(
                            AudioNotesPlugin.imageFrom(IMG_BUTTON_STOP));
                    controlButton.setPressedImageDescriptor(
                            AudioNotesPlugin.imageFrom(IMG_BUTTON_STOP_P));
                    // Clears the disabled face because the stop state never disables the button.
                    controlButton.setDisabledImageDescriptor(null);
                    controlButton.getControl().setEnabled(true);
                    if (playing) {
                        controlButton.getControl().setToolTipText(
                                Messages.StopPlayingButton_toolTip);
                    } else {
                        controlButton.getControl().setToolTipText(
                                Messages.StopRecordingButton_toolTip);
                    }
                } else {
                    controlButton.setNormalImageDescriptor(
                            AudioNotesPlugin.imageFrom(IMG_BUTTON_REC));
                    controlButton.setDisabledImageDescriptor(
                            AudioNotesPlugin.imageFrom(IMG_BUTTON_REC_D));
                    controlButton.setPressedImageDescriptor(
                            AudioNotesPlugin.imageFrom(IMG_BUTTON_REC_P));
                    // Idle: the button is the record button again and is enabled only when a
                    // source topic is set.
                    controlButton.getControl().setEnabled(sourceTopic != null);
                    controlButton.getControl().setToolTipText(
                            Messages.RecordButton_toolTip);
                }
            }

            if (playButton != null && !playButton.isDisposed()) {
                // The separate play button appears only when idle and the source topic carries
                // audio.
                boolean showPlayButton = !playing && !recording
                        && hasAudioNotes;
                ((GridData) playButton.getLayoutData()).exclude = !showPlayButton;
                playButton.setVisible(showPlayButton);
                // Relayout of the time composite is needed after changing exclude, otherwise the
                // time label would not move.
                playButton.getParent().layout();
            }
        }
    }

    public void handleCoreEvent(CoreEvent event) {
        String type = event.getType();
        if ("titleText".equals(type)) { //$NON-NLS-1$
            // Core events may arrive off the UI thread, so the title refresh runs through syncExec
            // on the workbench display, which blocks the sender until the widgets are updated.
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                public void run() {
                    update(TITLE, null);
                }
            });
        }
    }

    public void started(final ITopic topic, boolean recordOrPlayback) {
        boolean isParent = false;
        if (sourceTopic != null) {
            // Checks whether the started topic is one of the source topic's children, as when a
            // recording creates a note under the shown topic.
            for (ITopic child : sourceTopic.getAllChildren()) {
                if (child.equals(topic)) {
                    isParent = true;
                    break;
                }
            }
        }

        // Only a start on an unrelated topic switches the panel to that topic; the old selection
        // provider no longer applies and is dropped.
        boolean sourceChanged = !isParent && topic != sourceTopic;
        if (sourceChanged) {
            setSourceTopic(topic);
            sourceSelectionProvider = null;
        }
        update(ALL, null);
    }

    public void stopped(ITopic topic, boolean recordOrPlayback) {
        update(ALL, null);
    }

    public void valuesChanged(ITopic topic, AudioValues values,
            boolean recordOrPlayback) {
        // Live agent values refresh only the time readout and the meter, leaving the title,
        // buttons and tree alone for frequent updates.
        update(TIME | LEVEL, values);
    }

    private void startPlayingTopic(ITopic topic) {
        // Playback is ignored while recording, so clicking a play icon never interrupts a
        // recording.
        if (topic == null || isRecording())
            return;

        // Any current playback is stopped first, so switching to another note works with a single
        // click.
        if (isPlaying()) {
            AudioNotesPlugin.getDefault().getAgent().stop();
        }
        if (topic != null) {
            AudioNotesPlugin.getDefault().getAgent().startPlay(topic);
        }
    }

    /**
     * Static so that the static property-row classes can query the agent's state directly when
     * their values are computed.
     */
    private static boolean isRecording() {
        return AudioNotesPlugin.getDefault().getAgent().isRecording();
    }

    private static boolean isPlaying() {
        return AudioNotesPlugin.getDefault().getAgent().isPlaying();
    }

    /**
     * A topic counts as having audio when it has an audio entry path; null topics never do.
     */
    private static boolean hasAudioNotes(ITopic topic) {
        if (topic != null
                && AudioNotesUtils.getAudioEntryPath(topic) != null)
            return true;
        return false;
    }
}
