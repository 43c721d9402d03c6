/*
 * Shows the audio notes for whatever is selected in a workbench editor, in a non-blocking dialog
 * that stays open while the user keeps working. When the dialog area is built it registers as a
 * part listener on the window's active page and binds to the first editor it sees. It then
 * subscribes to that editor's DelegatedSelectionProvider, and each async selection change is
 * passed to the viewer and used to enable or disable the new-audio button.
 * setContributedWorkbenchWindow must be called before open. Closing the bound editor, or pressing
 * any button, stops the plugin's agent and closes the dialog; open and close set and clear the
 * agent's windowOpened flag.
 */
package org.fenbevo.ui.internal.audionotes;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.ui.tabfolder.DelegatedSelectionProvider;

public class AudioNotesPropertiesDialog extends Dialog implements
        IPartListener, ISelectionChangedListener {

    /**
     * CLIENT_ID is the JFace base for client-defined ids, so adding one keeps this id clear of the
     * standard button ids such as CLOSE_ID.
     */
    private static final int NEW_AUDIO_BUTTON_ID = IDialogConstants.CLIENT_ID + 1;

    private AudioNotesViewer2 viewer;

    private IWorkbenchWindow activeWindow;

    private IWorkbenchPage thisPage;

    private IWorkbenchPart contributingPart;

    private Button newAudioButton;

    /**
     * Must be set before open: createDialogArea copies it into the viewer once, and
     * createButtonsForButtonBar reads it once, so later calls to setRecordFailed do not reach
     * either.
     */
    private boolean recordFailed;

    protected AudioNotesPropertiesDialog(Shell parentShell) {
        super(parentShell);
        // Without SWT.CLOSE or SWT.RESIZE the shell has only a title bar, so the dialog is closed
        // through its buttons or by closing the bound editor.
        setShellStyle(SWT.TITLE);
        // open returns at once instead of running an event loop, which is why the dialog tracks
        // part and selection changes while it is showing.
        setBlockOnOpen(false);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.AudioNotesPropertiesDialog_Title);
    }

    @Override
    protected void initializeBounds() {
        Rectangle rect = getParentShell().getBounds();
        // The position is derived from the parent shell and the size is fixed: for a parent at
        // (0,0) sized 1000x700, the dialog goes to x=600 (1000*3/5) and y=100 (700/7), at 410x340.
        getShell().setBounds(rect.x + (rect.width * 3 / 5),
                rect.y + rect.height / 7, 410, 340);
        super.initializeBounds();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, true);
        layout.marginTop = 4;
        composite.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 255;
        composite.setLayoutData(data);

        viewer = new AudioNotesViewer2();
        viewer.setRecordFailed(recordFailed);
        viewer.createControl(composite);
        //listen to active part
        thisPage = activeWindow.getActivePage();
        thisPage.addPartListener(this);
        // The part listener only reports later activations, so the editor that is already active
        // is passed in by hand; if there is no active editor, null fails the instanceof test and
        // nothing is bound.
        this.partActivated(thisPage.getActiveEditor());

        return composite;
    }

    public void setContributedWorkbenchWindow(IWorkbenchWindow activeWindow) {
        this.activeWindow = activeWindow;
    }

    /**
     * Binds only while nothing is bound yet, so activating a different editor later does not move
     * the dialog off the editor it first attached to.
     */
    public void partActivated(IWorkbenchPart part) {
        if (contributingPart == null && part instanceof IEditorPart)
            setContributingPart((IEditorPart) part);
    }

    /**
     * Moves the async selection listener from the old part's provider to the new one, then pushes
     * the new part's selection into the viewer; passing null detaches and gives the viewer an
     * empty selection with a null provider.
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

        // The viewer is null until createDialogArea runs, and its control is disposed after
        // buttonPressed, so the update is skipped in both cases.
        if (viewer != null
                && !(viewer.getControl() == null || viewer.getControl()
                        .isDisposed())) {
            viewer.setSelection(
                    getSelection(part),
                    (part == null) ? null : part.getEditorSite()
                            .getSelectionProvider());
        }
    }

    /**
     * Falls back to StructuredSelection.EMPTY when there is no part or no selection provider, so
     * the viewer is never handed a null selection.
     */
    private ISelection getSelection(IEditorPart part) {
        if (part != null) {
            ISelectionProvider sp = part.getSite().getSelectionProvider();
            if (sp != null)
                return sp.getSelection();
        }
        return StructuredSelection.EMPTY;
    }

    public void partBroughtToTop(IWorkbenchPart part) {
    }

    public void partClosed(IWorkbenchPart part) {
        // The listener is detached before the agent is stopped and the dialog closed; close then
        // calls setContributingPart(null) again, which returns early because the part is already
        // null.
        if (part == contributingPart) {
            setContributingPart(null);
            AudioNotesPlugin.getDefault().getAgent().stop();
            this.close();
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    public void partOpened(IWorkbenchPart part) {
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (!(viewer == null || viewer.getControl() == null || viewer
                .getControl().isDisposed())) {
            viewer.setSelection(event.getSelection(),
                    event.getSelectionProvider());

            // The button bar may not exist yet, or may already be disposed after close, when an
            // async selection event arrives.
            if (newAudioButton == null || newAudioButton.isDisposed()) {
                return;
            }

            if (AudioNotesViewer2.findTopic(event.getSelection()) == null) {
                newAudioButton.setEnabled(false);
            } else {
                newAudioButton.setEnabled(true);
            }
        }
    }

    protected void createButtonsForButtonBar(Composite parent) {
        newAudioButton = createButton(parent, NEW_AUDIO_BUTTON_ID,
                Messages.AudioNotesPropertiesDialog_Button_New_Audio, false);
        // JFace builds the dialog area before the button bar, so the viewer already exists when
        // this line reads its source topic.
        if (viewer.getSourceTopic() == null || recordFailed) {
            newAudioButton.setEnabled(false);
        }
        createButton(parent, IDialogConstants.CLOSE_ID,
                IDialogConstants.CLOSE_LABEL, false);
    }

    /**
     * The window, parent shell and display are captured before close, because after close the
     * dialog's shell is disposed and getShell returns null.
     */
    protected void buttonPressed(final int buttonId) {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();

        agent.stop();

        final IWorkbenchWindow window = this.activeWindow;
        final Shell shell = this.getParentShell();
        final Display display = this.getShell().getDisplay();

        viewer.dispose();
        this.close();

        if (NEW_AUDIO_BUTTON_ID == buttonId) {
            // asyncExec defers opening InsertAudioNotesDialog until this dialog has finished
            // closing on the UI thread.
            display.asyncExec(new Runnable() {
                public void run() {
                    InsertAudioNotesDialog dialog = new InsertAudioNotesDialog(
                            shell);
                    dialog.setContributedWorkbenchWindow(window);
                    dialog.open();
                }
            });
            agent.pauseAt = -1;
        }
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // The casts depend on Dialog's button bar being a Composite with a GridLayout and
        // GridData; marginHeight is set to 0 so that only the 10-pixel top and bottom margins
        // apply inside the 50-pixel height hint.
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

    public int open() {
        AudioNotesPlugin.getDefault().getAgent().windowOpened = true;
        return super.open();
    }

    public boolean close() {
        AudioNotesPlugin.getDefault().getAgent().windowOpened = false;
        // thisPage is assigned only in createDialogArea, so close relies on the contents having
        // been created first.
        thisPage.removePartListener(this);
        setContributingPart(null);
        return super.close();
    }

    public void setRecordFailed(boolean recordFailed) {
        this.recordFailed = recordFailed;
    }

    public boolean getRecordFailed() {
        return recordFailed;
    }

}
