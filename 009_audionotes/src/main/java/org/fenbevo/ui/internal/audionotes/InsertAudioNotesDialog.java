/*
 * Drives a small non-modal dialog that records an audio note under the topic selected in the
 * active graphical editor. createDialogArea attaches the active editor and executes a
 * StartRecordingCommand on that editor's command stack. The command adds a new topic that carries
 * an audio-notes extension, and the dialog then asks the plugin's AudioNotesAgent to start a
 * recording session for that topic. After that the dialog follows the agent: started may move the
 * new topic under a newly selected topic, valuesChanged feeds the level meter and elapsed time
 * into RecordPage, and stopped closes the dialog and opens AudioNotesPropertiesDialog.
 * setContributedWorkbenchWindow must be called before the dialog is opened.
 */
package org.fenbevo.ui.internal.audionotes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource2;
import org.fenbevo.gef.ISourceProvider;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.tabfolder.DelegatedSelectionProvider;

/**
 * Acts as its own listener in three roles: editor selection changes refresh selectedTopic, part
 * events attach the editor and close the dialog when that editor closes, and agent events drive
 * RecordPage. Every registration made here is removed again in close().
 */
public class InsertAudioNotesDialog extends Dialog
        implements ISelectionChangedListener, IPartListener,
        IAudioNotesAgentListener {

    /**
     * Shared immutable result that getSources returns when no subtopic was created.
     */
    private static final List<Object> EMPTY_TOPICS = Collections
            .emptyList();

    /**
     * Window supplied by the caller. createDialogArea reads its active page, so it must be set
     * before the dialog opens, and it is also handed on to AudioNotesPropertiesDialog.
     */
    private IWorkbenchWindow activeWindow;

    /**
     * Page that the part listener is registered on, kept so close() removes the listener from the
     * same page.
     */
    private IWorkbenchPage thisPage;

    /**
     * Editor whose selection is followed and whose command stack runs the insert command. It is
     * null until an editor part is activated and again after close.
     */
    private IWorkbenchPart contributingPart;

    /**
     * Topic that currently holds the recorded topic. It starts as the selection at open time and
     * follows the topic when started() transfers it.
     */
    private ITopic parentTopic;

    /**
     * Topic created by the command for this recording. It is null when nothing was selected, and
     * close(true) sets it back to null after discarding the topic.
     */
    private ITopic sourceTopic;

    /**
     * First selected topic in the contributing editor, refreshed on each selection change. It is
     * null when the selection holds no topic.
     */
    private ITopic selectedTopic;

    private StartRecordingCommand command;

    private RecordPage page;

    /**
     * Registration made by addPreSaveActions while the topic is inserted. removePreSaveActions
     * unregisters it when recording is stopped from the image button.
     */
    private ICoreEventRegistration saveAudioNotesReg;

    /**
     * Horizontal bar of cellNums cells painted on a canvas. The leading share of cells given by
     * the level percentage is painted in blueBackground and the rest in greyBackground;
     * RecordPage.update feeds audio levels into it.
     */
    private class LevelMeter implements AudioNotesViewerPage.ContentComposite {
        private int selection;

        Canvas canvas;

        int cellNums = 40;

        /**
         * Both colors belong to this meter and are disposed with the canvas, because SWT colors
         * hold system resources that are not freed automatically.
         */
        final Color blueBackground = new Color(Display.getDefault(), 88, 214,
                58);

        final Color greyBackground = new Color(Display.getDefault(), 220, 217,
                213);

        /**
         * Maximum bar height in pixels. It stays 0 until setHeightHint is called, and at 0 every
         * cell is drawn zero pixels high.
         */
        private int hHint;

        public LevelMeter(Composite parent, int style) {
            canvas = new Canvas(parent, style);
            canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            canvas.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    blueBackground.dispose();
                    greyBackground.dispose();
                }
            });

            canvas.addPaintListener(new PaintListener() {
                public void paintControl(PaintEvent e) {
                    drawBackground(e.gc, e.x, e.y, e.width, e.height, 0, 0);
                }
            });
        }

        /**
         * Cells are laid out left to right at width / cellNums pixels each but filled only half
         * that width, which leaves gaps. The bar is centred vertically and is no taller than
         * hHint. Example: selection 50, width 200, height 30 and hHint 12 give 20 coloured cells,
         * each 5 pixels apart, filled 2 pixels wide and 12 high, starting 9 pixels down.
         */
        public void drawBackground(GC gc, int x, int y, int width, int height,
                int offsetX, int offsetY) {
            int realHeight = Math.min(hHint, height);
            int ySpacing = (height - realHeight) / 2;
            // Integer arithmetic truncates, so a level of 3 gives 3 * 40 / 100 = 1 cell. A level
            // of 100 or more colours every cell.
            int blueSelected = (int) (selection * cellNums / 100);

            Color background = gc.getBackground();

            // The fill starts as blueBackground and switches once to grey at the first cell past
            // the level, so the two colours never alternate.
            gc.setBackground(blueBackground);
            int cellWidth = width / cellNums;
            for (int i = 0; i < cellNums; i++) {
                int offset = i * cellWidth;

                if (i >= blueSelected) {
                    gc.setBackground(greyBackground);
                }
                gc.fillRectangle(x + offset, y + ySpacing, cellWidth / 2,
                        realHeight);
            }
            // Restores the GC background so painting leaves the GC as it found it.
            gc.setBackground(background);
        }

        public Object getSelection() {
            return selection;
        }

        /**
         * Expects an Integer percentage. The redraw is skipped when the canvas is missing or
         * disposed, so updates that arrive after disposal do nothing.
         */
        public void setSelection(Object selection) {
            this.selection = (Integer) selection;
            if (canvas != null && !canvas.isDisposed()) {
                canvas.redraw();
            }
        }

        public void setLayoutData(GridData layoutData) {
            canvas.setLayoutData(layoutData);
        }

        public void setBackground(Color background) {
            canvas.setBackground(background);
        }

        public void setHeightHint(int hHint) {
            this.hHint = hHint;
        }

        public Control getControl() {
            return canvas;
        }
    }

    /**
     * Page that shows the topic title, a start time, the elapsed time, a size label and the level
     * meter, plus an image button that starts or stops recording. Its viewer is null here, and
     * type is set to 2 in the constructor.
     */
    class RecordPage extends AudioNotesViewerPage {

        public RecordPage(AudioNotesViewer2 viewer) {
            this.type = 2;
            this.viewer = viewer;
        }

        /**
         * Wraps the LevelMeter in a 200 by 30 pixel composite with no margins. The meter starts at
         * level 0 and draws a 12-pixel bar centred in that space.
         */
        protected ContentComposite createContentComposite(
                Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout gridLayout = new GridLayout(1, true);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginTop = 0;
            gridLayout.marginBottom = 0;
            gridLayout.verticalSpacing = 0;
            gridLayout.horizontalSpacing = 10;
            composite.setLayout(gridLayout);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false,
                    true);
            layoutData.heightHint = 30;
            layoutData.widthHint = 200;
            composite.setLayoutData(layoutData);

            LevelMeter levelMeter = new LevelMeter(composite, SWT.NONE);
            levelMeter.setBackground(parent.getBackground());
            levelMeter.setSelection(0);
            levelMeter.setLayoutData(
                    new GridData(SWT.FILL, SWT.CENTER, true, true));
            levelMeter.setHeightHint(12);
            return levelMeter;
        }

        protected void configImageButton() {
            super.configImageButton();
            imageButton.setNormalImageDescriptor(AudioNotesPlugin
                    .imageFrom("/icons/stop_record.png")); //$NON-NLS-1$
            // A click on the image button does one of three things. After a failed start it closes
            // the dialog; when the agent is neither recording nor playing it starts a session on
            // the recorded topic; otherwise it stops the agent and drops the pre-save
            // registration.
            imageButton.addOpenListener(new IOpenListener() {
                public void open(OpenEvent event) {
                    // close() sees the failure flag, removes the recorded topic and opens the
                    // failure page.
                    if (InsertAudioNotesDialog.this.isRecordFailed) {
                        InsertAudioNotesDialog.this.close();
                        return;
                    }
                    AudioNotesAgent agent = AudioNotesPlugin.getDefault()
                            .getAgent();
                    if (!RecordPage.isRecording()
                            && !RecordPage.isPlaying()) {
                        ITopic topic = sourceTopic;
                        if (topic != null) {
                            // A failure here sets the flag, so the next click or close() cleans up
                            // instead of retrying.
                            try {
                                agent.createRecordClientAndStartSession(topic);
                            } catch (Exception e) {
                                InsertAudioNotesDialog.this.isRecordFailed = true;
                                AudioNotesPlugin.log(e,
                                        "Record Failed."); //$NON-NLS-1$
                            }
                        }
                    } else {
                        agent.stop();
                        removePreSaveActions();
                    }
                }
            });
        }

        /**
         * eventType is a bit set. Bit 1 fills in the title, the current local time, zero duration
         * and zero size; bit 2 switches the labels and icon to the stop state; bit 8 carries an
         * AudioValues whose level and duration update the meter and elapsed time. Each part first
         * checks its widgets, so a call after disposal skips that part.
         */
        public void update(int eventType, Object source) {
            if ((1 & eventType) != 0 && sourceTopic != null
                    && !mainLabel.isDisposed()
                    && !secondaryLabel.isDisposed() && !leftLabel.isDisposed()
                    && !rightLabel.isDisposed()) {
                mainLabel.setText(sourceTopic.getTitleText());
                secondaryLabel.setAlignment(SWT.CENTER);
                secondaryLabel.setText(new Date(new Date().getTime())
                        .toLocaleString());
                leftLabel.setText(AudioNotesUtils.formatTime(0L));
                rightLabel.setText(AudioNotesUtils.formatFileSize("0")); //$NON-NLS-1$
            }

            if ((2 & eventType) != 0
                    && !rightLabel.isDisposed() && !imageLabel.isDisposed()) {
                rightLabel.setText(Messages.AudioNotesDialog_RightLabel_mp3);
                imageButton.setNormalImageDescriptor(AudioNotesPlugin
                        .imageFrom("/icons/stop_record.png")); //$NON-NLS-1$
                imageLabel
                        .setText(Messages.AudioNotesDialog_Button_Stop);
            }

            if ((8 & eventType) != 0
                    && !leftLabel.isDisposed() && source != null) {
                // source must be an AudioValues. Its level goes to LevelMeter.setSelection, which
                // treats it as a percentage.
                AudioValues value = (AudioValues) source;
                content.setSelection(value.level);
                leftLabel.setText(AudioNotesUtils.formatTime(value.duration));
            }
        }

        @Override
        public void dispose() {
            super.dispose();
        }
    }

    /**
     * Undoable command that creates the audio-note topic under parent. It reports that topic
     * through ISourceProvider, and createDialogArea reads it from there.
     */
    private class StartRecordingCommand extends Command
            implements ISourceProvider {

        private ITopic parent;

        private ITopic subtopic;

        /**
         * Set only after the subtopic was added successfully; canUndo and canRedo return false
         * while it is false.
         */
        private boolean evetStarted = false;

        /**
         * True for the duration of execute, so that redo, if it is reached from super.execute(),
         * does not add the subtopic a second time.
         */
        private boolean executing = false;

        public StartRecordingCommand(ITopic parent) {
            super(Messages.Command_Record);
            this.parent = parent;
        }

        public int getType() {
            return 1;
        }

        @Override
        public void execute() {
            executing = true;
            createNewAudioNotesTopic();
            super.execute();
            executing = false;
        }

        /**
         * Builds a fresh topic marked recording=true in its audio-notes extension and titles it
         * from the count of existing attached audio topics. The topic is added inside SafeRunner,
         * so a failure is logged instead of propagating and evetStarted stays false. With a null
         * parent nothing is created and subtopic stays null.
         */
        private void createNewAudioNotesTopic() {
            if (parent == null)
                return;

            subtopic = parent.getOwnedWorkbook().createTopic();
            ITopicExtension extension = subtopic
                    .createExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
            extension.getContent().setAttribute("recording", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            // Example: a parent with two attached children that have audio entry paths makes the
            // title bind with the number 3.
            int num = getExistingAudioCount();
            subtopic.setTitleText(
                    NLS.bind(Messages.AudioTitle, num + 1));
            SafeRunner.run(new SafeRunnable() {
                public void run() throws Exception {
                    parent.add(subtopic);
                    addPreSaveActions(subtopic);
                    evetStarted = true;
                }
            });
        }

        public boolean canUndo() {
            if (super.canUndo() && evetStarted) {
                return true;
            }
            return false;
        }

        public boolean canRedo() {
            if (super.canRedo() && evetStarted) {
                return true;
            }
            return false;
        }

        /**
         * Counts only attached children that already have an audio entry path, so plain attached
         * topics do not raise the number.
         */
        private int getExistingAudioCount() {
            int num = 0;
            for (ITopic t : parent.getChildren("attached")) { //$NON-NLS-1$
                if (AudioNotesUtils.getAudioEntryPath(t) != null) {
                    num++;
                }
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

        /**
         * Removes the subtopic from parent before the base undo; redo adds it back.
         */
        @Override
        public void undo() {
            if (subtopic != null) {
                parent.remove(subtopic);
            }
            super.undo();
        }

        public Object getSource() {
            return subtopic;
        }

        /**
         * Returns a one-element list wrapping subtopic, or the shared empty list before a topic
         * exists.
         */
        public List<Object> getSources() {
            return subtopic == null ? EMPTY_TOPICS
                    : Arrays.asList(new Object[] { subtopic });
        }

        public boolean hasSource() {
            return true;
        }
    }

    /**
     * Set when starting a recording session throws. close() then removes the recorded topic and
     * opens the properties dialog with recordFailed set.
     */
    private boolean isRecordFailed = false;

    /**
     * The shell style is SWT.TITLE alone, and setBlockOnOpen(false) makes open() return at once,
     * which leaves the dialog live while recording.
     */
    protected InsertAudioNotesDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.TITLE);
        setBlockOnOpen(false);
    }

    /**
     * Places the dialog at a fixed 410 by 340 size, offset from the parent shell. For a parent at
     * (0, 0) sized 1000 by 700, the dialog goes to x 600, y 100.
     */
    protected void initializeBounds() {
        Rectangle rect = getParentShell().getBounds();
        getShell().setBounds(rect.x + rect.width * 3 / 5,
                rect.y + rect.height / 7, 410, 340);
        super.initializeBounds();
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.InsertAudioNotesDialog_Title);
    }

    /**
     * Order matters here. The active editor must be attached first, because it supplies
     * selectedTopic as the command's parent and the command stack that runs the command. Only
     * after that is the created topic known and handed to the page and the agent. If no topic is
     * selected, sourceTopic stays null and no session is started.
     */
    protected Control createDialogArea(Composite parent) {
        VerifyUI20141031.getUsageDataCollector().trackEvent("AudioNotes",
                "InsertAudioNotes");
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, true);
        layout.marginTop = 10;
        composite.setLayout(layout);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 255;
        composite.setLayoutData(data);

        page = new RecordPage(null);
        page.createControl(composite);

        // Calls partActivated directly because the part listener added next reports only later
        // activations.
        thisPage = activeWindow.getActivePage();
        partActivated(thisPage.getActiveEditor());
        thisPage.addPartListener(this);

        parentTopic = selectedTopic;
        command = new StartRecordingCommand(selectedTopic);
        getCommandStack().execute(command);
        sourceTopic = (ITopic) command.getSource();
        page.setSourceTopic(sourceTopic);

        page.imageLabel.setText(Messages.AudioNotesDialog_Button_Start);

        // start record process
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        // Registered before the session starts, so callbacks from that session reach this dialog.
        agent.addAudioListener(this);
        if (sourceTopic != null) {
            try {
                // A failure marks the record as failed, so close() removes the topic and shows the
                // failure page.
                agent.createRecordClientAndStartSession(sourceTopic);
            } catch (Exception e) {
                isRecordFailed = true;
                AudioNotesPlugin.log(e, "Record Failed."); //$NON-NLS-1$
            }
        }

        return composite;
    }

    public void setContributedWorkbenchWindow(IWorkbenchWindow activeWindow) {
        this.activeWindow = activeWindow;
    }

    /**
     * Attaches an editor only while none is attached; later activations do not replace it.
     */
    public void partActivated(IWorkbenchPart part) {
        if (contributingPart == null && part instanceof IEditorPart) {
            setContributingPart((IEditorPart) part);
        }
    }

    /**
     * Moves the asynchronous selection listener from the old editor to the new one, then re-reads
     * selectedTopic from the new part. Each editor's selection provider is expected to be a
     * DelegatedSelectionProvider. Passing null detaches the editor and clears selectedTopic.
     */
    private void setContributingPart(IEditorPart part) {
        if (part == contributingPart)
            return;
        if (contributingPart != null) {
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) contributingPart
                    .getSite().getSelectionProvider();
            if (selectionProvider != null)
                selectionProvider.removeAsyncSelectionChangedListener(this);
        }
        contributingPart = part;
        if (contributingPart != null) {
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) contributingPart
                    .getSite().getSelectionProvider();
            if (selectionProvider != null)
                selectionProvider.addAsyncSelectionChangedListener(this);
        }
        selectedTopic = findTopic(getSelection(part));
    }

    /**
     * Only the first element of a structured selection counts, and only when that element is a
     * topic.
     */
    private ITopic findTopic(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object o = ((IStructuredSelection) selection).getFirstElement();
            if (o instanceof ITopic) {
                return (ITopic) o;
            }
        }
        return null;
    }

    private ISelection getSelection(IEditorPart part) {
        if (part != null) {
            ISelectionProvider selectionProvider = part.getSite()
                    .getSelectionProvider();
            if (selectionProvider != null)
                return selectionProvider.getSelection();
        }
        return StructuredSelection.EMPTY;
    }

    public void partBroughtToTop(IWorkbenchPart part) {
    }

    /**
     * Closing the contributing editor stops the agent and closes the dialog. The editor is
     * detached first, so close() shows no properties dialog.
     */
    public void partClosed(IWorkbenchPart part) {
        if (part == contributingPart) {
            setContributingPart(null);
            AudioNotesPlugin.getDefault().getAgent().stop();
            close();
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    public void partOpened(IWorkbenchPart part) {
    }

    public void selectionChanged(SelectionChangedEvent event) {
        selectedTopic = findTopic(event.getSelection());
    }

    /**
     * When recording starts, the recorded topic may be moved. This happens when the user has since
     * selected a topic other than the current parent and other than the recorded topic itself.
     * Example: the dialog opens on A and the user selects B, so the topic leaves A, becomes a
     * child of B, and parentTopic becomes B. Events with recordOrPlayback false are ignored.
     */
    public void started(ITopic topic, boolean recordOrPlayback) {
        if (recordOrPlayback) {
            if (parentTopic != null && selectedTopic != null) {
                boolean shouldTransferSourceTopic = !parentTopic
                        .equals(selectedTopic)
                        && !selectedTopic.equals(sourceTopic);
                if (shouldTransferSourceTopic) {
                    parentTopic.remove(sourceTopic);
                    selectedTopic.add(sourceTopic);
                    parentTopic = selectedTopic;
                }
            }
            page.update(2, null);
        }
    }

    /**
     * close(false) skips the discard step, so when the topic has the audio-notes extension it is
     * kept, selected and shown in the properties dialog.
     */
    public void stopped(ITopic topic, boolean recordOrPlayback) {
        if (recordOrPlayback) {
            page.update(4, null);
            close(false);
        }
    }

    public void valuesChanged(ITopic topic, AudioValues values,
            boolean recordOrPlayback) {
        if (recordOrPlayback) {
            page.update(8, values);
        }
    }

    /**
     * With checkExtension true, a topic that still carries the recording attribute is removed from
     * its parent and forgotten; otherwise the topic is selected and the properties dialog is
     * shown. Both branches run before close(), while contributingPart is still attached.
     */
    public boolean close(boolean checkExtension) {
        AudioNotesPlugin.getDefault().getAgent().removeAudioListener(this);
        if (sourceTopic != null) {
            ITopicExtension extension = sourceTopic
                    .getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
            if (extension != null) {
                String recording = extension.getContent()
                        .getAttribute("recording"); //$NON-NLS-1$
                if (checkExtension && recording != null) {
                    sourceTopic.getParent().remove(sourceTopic);
                    sourceTopic = null;
                } else {
                    showDisplayOrRecordFailPage(false);
                }
            }
        }
        return close();
    }

    /**
     * Does nothing once no editor is attached. asyncExec defers opening AudioNotesPropertiesDialog
     * until the current event, including this dialog's close, has finished; the parent shell and
     * window are captured in finals for that deferred runnable.
     */
    private void showDisplayOrRecordFailPage(final boolean recordFailed) {
        if (contributingPart == null)
            return;

        final Shell shell = getParentShell();
        final IWorkbenchWindow window = activeWindow;
        if (!recordFailed) {
            contributingPart.getSite().getSelectionProvider()
                    .setSelection(new StructuredSelection(sourceTopic));
        }
        // After the dialog is closed getShell() returns null, so the current display's active
        // shell is used to reach the display.
        Shell activeShell = getShell();
        if (activeShell == null)
            activeShell = Display.getCurrent().getActiveShell();
        activeShell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                AudioNotesPropertiesDialog dialog = new AudioNotesPropertiesDialog(
                        shell);
                dialog.setRecordFailed(recordFailed);
                dialog.setContributedWorkbenchWindow(window);
                dialog.open();
            }
        });
    }

    /**
     * The cast expects the contributing editor to be an IGraphicalEditor. With no editor, the
     * command goes to ICommandStack.NULL.
     */
    private ICommandStack getCommandStack() {
        IGraphicalEditor editor = (IGraphicalEditor) contributingPart;
        if (editor != null) {
            return editor.getCommandStack();
        }

        return ICommandStack.NULL;
    }

    /**
     * Adjusts the default button bar margins and fixes its height at 50 pixels.
     */
    protected Control createButtonBar(Composite parent) {
        Composite buttonBar = (Composite) super.createButtonBar(parent);
        GridLayout layout = (GridLayout) buttonBar.getLayout();
        layout.marginTop = 10;
        layout.marginBottom = 10;
        layout.horizontalSpacing = 15;
        layout.marginHeight = 0;
        layout.marginRight = 15;
        GridData data = (GridData) buttonBar.getLayoutData();
        data.heightHint = 50;

        return buttonBar;
    }

    /**
     * The single Close button discards the recorded topic through close(true) when the agent is
     * not recording. While recording, it asks for confirmation and, on a result of CLIENT_ID + 1,
     * stops the agent; this handler itself does not close the dialog.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID,
                IDialogConstants.CLOSE_LABEL, false);
        closeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (AudioNotesPlugin.getDefault().getAgent().isRecording()) {
                    ConfirmCloseDialog confirmDialog = new ConfirmCloseDialog(
                            getShell());
                    int retValue = confirmDialog.open();
                    if (IDialogConstants.CLIENT_ID + 1 == retValue) {
                        AudioNotesAgent agent = AudioNotesPlugin.getDefault()
                                .getAgent();
                        agent.stop();
                    }
                } else {
                    close(true);
                }
            }
        });
    }

    /**
     * windowOpened stays raised while this dialog is open, so OpenAudioNotesDialogHandler does
     * nothing during that time; close() lowers it again.
     */
    public int open() {
        AudioNotesPlugin.getDefault().getAgent().windowOpened = true;
        return super.open();
    }

    /**
     * Releases every listener, then, after a failed start, removes the recorded topic and shows
     * the failure page. setContributingPart(null) must come after that call, because the page is
     * skipped once no editor is attached.
     */
    public boolean close() {
        AudioNotesPlugin.getDefault().getAgent().windowOpened = false;
        AudioNotesPlugin.getDefault().getAgent().removeAudioListener(this);
        thisPage.removePartListener(this);
        if (isRecordFailed) {
            if (sourceTopic != null && sourceTopic.getParent() != null) {
                sourceTopic.getParent().remove(sourceTopic);
            }
            showDisplayOrRecordFailPage(true);
        }
        setContributingPart(null);
        return super.close();
    }

    /**
     * Makes a one-time workbookPreSaveOnce registration with ICoreEventListener.NULL when the
     * workbook is an ICoreEventSource2. For other workbooks nothing is registered and
     * saveAudioNotesReg is left unchanged.
     */
    private void addPreSaveActions(ITopic topic) {
        if (topic == null)
            return;

        IWorkbook workbook = topic.getOwnedWorkbook();
        if (workbook instanceof ICoreEventSource2) {
            saveAudioNotesReg = ((ICoreEventSource2) workbook)
                    .registerOnceCoreEventListener("workbookPreSaveOnce", //$NON-NLS-1$
                            ICoreEventListener.NULL);
        }
    }

    /**
     * Clears the field after unregistering, so a second call does nothing.
     */
    private void removePreSaveActions() {
        if (saveAudioNotesReg != null) {
            saveAudioNotesReg.unregister();
            saveAudioNotesReg = null;
        }
    }
}
