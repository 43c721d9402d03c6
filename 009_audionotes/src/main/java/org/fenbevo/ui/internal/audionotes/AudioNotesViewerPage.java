/*
 * Builds an SWT panel for showing audio notes of one topic, stacked top to bottom as a title-label
 * block, a meter row and an image button with a caption. Subclasses fill in the variable parts by
 * overriding createContentComposite, configImageButton and update. createControl must run before
 * setSourceTopic, because it creates the coreEventRegister that hookTopic uses without a null
 * check. setSourceTopic moves the listener to the new topic's "titleText" and "topicRemove" events
 * and then calls update with SELECTION_EVENT. handleCoreEvent sends later title changes of that
 * topic to update the same way, and dispose drops the registrations.
 */
package org.fenbevo.ui.internal.audionotes;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.ui.viewers.ImageButton;

public class AudioNotesViewerPage implements ICoreEventListener {
    /*
     * used to indicate the event type, such as: SELECTION_EVENT, STOP_EVENT,
     * START_EVENT, VALUE_EVENT, ALL
     */
    public static final int SELECTION_EVENT = 1;

    public static final int START_EVENT = 1 << 1;

    public static final int STOP_EVENT = 1 << 2;

    public static final int VALUE_EVENT = 1 << 3;

    /**
     * ALL is 0x0f, which equals 1 | 2 | 4 | 8, the union of the four event bits above.
     */
    public static final int ALL = 0x0f;

    /**
     * The state constants that follow are distinct bits (1, 2, 4, 8, 16), so any set of them fits
     * in one int mask.
     */
    public static final int PLAY = 1;

    public static final int RECORD = 1 << 1;

    public static final int DISPLAY = 1 << 2;

    public static final int INVALID = 1 << 3;

    public static final int RECORD_FAIL = 1 << 4;

    public static final String PATH = "/icons/"; //$NON-NLS-1$

    public static final String START_RECORD = "start_record.png"; //$NON-NLS-1$

    public static final String STOP_RECORD = "stop_record.png"; //$NON-NLS-1$

    public static final String START_PLAY = "start_play.png"; //$NON-NLS-1$

    public static final String STOP_PLAY = "stop_playing.png"; //$NON-NLS-1$

    public static final String PLAY_DISABLE = "play.png"; //$NON-NLS-1$

    public static final String INVALID_SELECTED = "invalid_select.png"; //$NON-NLS-1$

    /**
     * Contract for the widget placed in the middle column of the meter row, between the duration
     * and size labels.
     */
    protected interface ContentComposite {
        Object getSelection();

        void setSelection(Object selection);

        Control getControl();
    }

    protected AudioNotesViewer2 viewer;

    /**
     * Created in createControl and set to null by dispose; hookTopic and unhookTopic both depend
     * on it.
     */
    ICoreEventRegister coreEventRegister;

    protected int type;

    protected ITopic sourceTopic;

    /**
     * Root composite kept for getControl, which returns null until createControl has run.
     */
    private Control control;

    protected Label mainLabel;

    protected Label secondaryLabel;

    protected Label leftLabel;

    protected Label rightLabel;

    /**
     * Holds whatever createContentComposite returns, so it stays null unless a subclass overrides
     * that method.
     */
    protected ContentComposite content;

    protected ImageButton imageButton;

    protected Label imageLabel;

    /**
     * Creates the root with no margins and 5 pixels between rows, then builds the three areas and
     * the event register.
     */
    protected Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout(1, true);
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 5;
        composite.setLayout(layout);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(data);

        // Each call adds one child to a one-column grid, so this call order is the top-to-bottom
        // order on screen.
        createLabelComposte(composite);
        createMeterLevelComposite(composite);
        createButtonImageComposite(composite);

        control = composite;
        // The register is created only after the widgets, so hooking a topic is possible only once
        // the page has a control.
        coreEventRegister = new CoreEventRegister(this);
        return composite;
    }

    private void createLabelComposte(Composite parent) {
        GridData mainLabelData = new GridData(SWT.FILL, SWT.CENTER, true,
                true);
        GridData secondaryLabelData = new GridData(SWT.FILL, SWT.CENTER, true,
                true);

        Composite labelComposite = new Composite(parent, SWT.NONE);
        GridLayout labelLayout = new GridLayout(1, true);
        labelLayout.marginLeft = 0;
        labelLayout.marginRight = 0;
        labelLayout.marginTop = 0;
        labelLayout.marginBottom = 0;
        labelLayout.marginHeight = 2;
        labelLayout.verticalSpacing = 0;
        labelComposite.setLayout(labelLayout);

        GridData labelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Reserves 70 pixels of height for the header-font main label and the secondary label
        // beneath it.
        labelLayoutData.heightHint = 70;
        labelComposite.setLayoutData(labelLayoutData);

        mainLabel = new Label(labelComposite, SWT.CENTER);
        mainLabel.setText(Messages.AudioNotesViewerPage_Main_Label);
        mainLabel.setLayoutData(mainLabelData);
        mainLabel.setFont(JFaceResources.getHeaderFont());

        // SWT.WRAP lets a long secondary text break onto more lines inside the fixed-height block.
        secondaryLabel = new Label(labelComposite, SWT.CENTER | SWT.WRAP);
        secondaryLabel.setText(Messages.AudioNotesViewerPage_Secondary_Label);
        secondaryLabel.setLayoutData(secondaryLabelData);
    }

    private void createMeterLevelComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Three columns of unequal width: the two side labels get an 80-pixel width hint and the
        // middle column takes the rest.
        GridLayout layout = new GridLayout(3, false);
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = 42;
        composite.setLayoutData(gridData);

        leftLabel = new Label(composite, SWT.CENTER);
        leftLabel.setText(Messages.AudioNotesViewerPage_Duration_Label);
        GridData timeData = new GridData(SWT.FILL, SWT.CENTER,
                true, true);
        timeData.widthHint = 80;
        timeData.heightHint = 20;
        leftLabel.setLayoutData(timeData);

        // An override must create its control as a child of parent at this point, so that it lands
        // between the two labels. The base version creates nothing, and the size label then falls
        // into the second column.
        content = createContentComposite(composite);

        rightLabel = new Label(composite, SWT.CENTER);
        rightLabel.setText(Messages.AudioNotesViewerPage_Size_Label);
        GridData sizeData = new GridData(SWT.FILL, SWT.CENTER,
                true, true);
        sizeData.widthHint = 80;
        sizeData.heightHint = 20;
        rightLabel.setLayoutData(sizeData);
    }

    /**
     * Default hook that creates no widget and returns null.
     */
    protected ContentComposite createContentComposite(Composite parent) {
        return null;
    }

    /**
     * Default hook, called once right after imageButton is constructed, for a subclass to set
     * images or listeners.
     */
    protected void configImageButton() {
    }

    private void createButtonImageComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginLeft = 0;
        layout.marginRight = 0;
        composite.setLayout(layout);

        GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        layoutData.heightHint = 120;
        layoutData.widthHint = 120;
        composite.setLayoutData(layoutData);

        Composite imageComposite = new Composite(composite, SWT.NONE);
        GridLayout imageCompositeLayout = new GridLayout(1, false);
        imageCompositeLayout.marginWidth = 0;
        imageCompositeLayout.marginHeight = 0;
        imageCompositeLayout.marginLeft = 0;
        imageCompositeLayout.verticalSpacing = 0;
        imageCompositeLayout.horizontalSpacing = 0;
        imageComposite.setLayout(imageCompositeLayout);
        GridData imageCompositeLayoutData = new GridData(SWT.CENTER,
                SWT.CENTER, true, true);
        imageCompositeLayoutData.widthHint = 100;
        imageComposite.setLayoutData(imageCompositeLayoutData);

        imageButton = new ImageButton(imageComposite, SWT.PUSH);

        configImageButton();

        // These setters run after configImageButton, so they replace any layout data, enabled
        // state or background it set on the button control.
        Control control = imageButton.getControl();
        control.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        control.setEnabled(true);
        control.setBackground(composite.getBackground());

        Composite labelComposite = new Composite(composite, SWT.NONE);
        GridLayout labelCompositeLayout = new GridLayout(1, false);
        labelCompositeLayout.marginWidth = 0;
        labelCompositeLayout.marginHeight = 0;
        labelCompositeLayout.marginLeft = 0;
        labelCompositeLayout.verticalSpacing = 0;
        labelCompositeLayout.horizontalSpacing = 0;
        labelComposite.setLayout(labelCompositeLayout);
        GridData labelCompositeLayoutData = new GridData(SWT.CENTER,
                SWT.CENTER, true, true);
        labelCompositeLayoutData.widthHint = 60;
        labelComposite.setLayoutData(labelCompositeLayoutData);

        imageLabel = new Label(labelComposite, SWT.CENTER);
        imageLabel.setText(Messages.AudioNotesViewerPage_Image_Label);
        GridData imageLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
                true);
        imageLabelLayoutData.widthHint = 50;
        imageLabelLayoutData.heightHint = 30;
        imageLabel.setLayoutData(imageLabelLayoutData);

    }

    /**
     * Clears every earlier registration first, so events from a previously shown topic stop
     * arriving, then listens on the new topic.
     */
    private void hookTopic(ITopic topic) {
        coreEventRegister.unregisterAll();
        coreEventRegister.setNextSourceFrom(topic);
        // listen for changes of the topic's title and for its removal.
        coreEventRegister.register("titleText"); //$NON-NLS-1$
        coreEventRegister.register("topicRemove"); //$NON-NLS-1$
    }

    /**
     * The null check lets this run safely after dispose has cleared the register.
     */
    private void unhookTopic(ITopic topic) {
        if (coreEventRegister != null) {
            coreEventRegister.unregisterAll();
        }
    }

    /**
     * After this call, setSourceTopic fails in hookTopic, because the register is null.
     */
    public void dispose() {
        unhookTopic(sourceTopic);
        coreEventRegister = null;
    }

    /**
     * Empty hook; subclasses refresh their widgets here, with type being one of the event bits and
     * source the topic involved.
     */
    public void update(int type, Object source) {
    }

    public Control getControl() {
        return control;
    }

    /**
     * Queries the plugin's shared agent each time, so the answer reflects the current state rather
     * than a cached value.
     */
    protected static boolean isRecording() {
        return AudioNotesPlugin.getDefault().getAgent().isRecording();
    }

    protected static boolean isPlaying() {
        return AudioNotesPlugin.getDefault().getAgent().isPlaying();
    }

    /**
     * Order matters: the old topic is unhooked before the field changes, and update runs last, so
     * overrides already see the new sourceTopic.
     */
    public void setSourceTopic(ITopic sourceTopic) {
        unhookTopic(this.sourceTopic);
        this.sourceTopic = sourceTopic;
        hookTopic(sourceTopic);
        update(SELECTION_EVENT, sourceTopic);
    }

    /**
     * Only a "titleText" event from the current topic triggers a refresh. A "topicRemove" event
     * also arrives here but matches no branch.
     */
    public void handleCoreEvent(CoreEvent event) {
        if (event.getSource() != null
                && event.getSource().equals(sourceTopic)
                && "titleText".equals(event.getType())) { //$NON-NLS-1$
            update(SELECTION_EVENT, event.getSource());
        }
    }

}
