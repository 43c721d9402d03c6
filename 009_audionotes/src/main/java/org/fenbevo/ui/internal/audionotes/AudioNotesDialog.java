/*
 * Shows a non-blocking dialog with only a title bar, placed over the right part of a workbench
 * window, that hosts an AudioNotesViewer and feeds it the selection of the active editor. When the
 * dialog area is built, it registers as a part listener on the active page and as a listener on
 * the plugin's shared audio agent, then adopts the editor that is already active.
 * setContributingPart moves an async selection listener from the old editor's selection provider
 * to the new one and pushes that editor's current selection into the viewer. Closing while the
 * agent records first asks for confirmation in a nested modal dialog, and the agent's stopped
 * event closes the dialog directly. A static list of open instances stops showAudioNotesDialog
 * from opening a second dialog for a window shell that already has one.
 */
package org.fenbevo.ui.internal.audionotes;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.ui.tabfolder.DelegatedSelectionProvider;

public class AudioNotesDialog extends Dialog
        implements IPartListener, ISelectionChangedListener,
        IAudioNotesAgentListener {

    /**
     * Modal confirmation that close() opens while recording. Its return code is BUTTON_STOP_ID
     * only when the stop button is pressed; any other way of closing leaves another code, which
     * close() treats as cancel.
     */
    private class ConfirmCloseDialog extends Dialog {

        protected ConfirmCloseDialog(Shell parentShell) {
            super(parentShell);
            setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            setBlockOnOpen(true);
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText(Messages.AudioNotesDialog_Title);
        }

        @Override
        protected void initializeBounds() {
            // Centers a 350x200 box over the outer dialog's parent shell; e.g. a parent at
            // (100,50) sized 1000x800 gives x = (1000-300)/2+100 = 450 and y = (800-200)/2+50 =
            // 350.
            Rectangle rect = AudioNotesDialog.this.getParentShell().getBounds();
            getShell().setBounds((rect.width - 300) / 2 + rect.x,
                    (rect.height - 200) / 2 + rect.y, 350, 200);
            super.initializeBounds();
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            Label label = new Label(composite, SWT.NONE);
            label.setText(Messages.AudioNotesDialog_Message);
            label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
                    true));
            return composite;
        }

        /**
         * Every button closes the confirmation, but only the stop button overrides the return
         * code, so Cancel leaves the outer dialog open.
         */
        protected void buttonPressed(int buttonId) {
            if (BUTTON_STOP_ID == buttonId) {
                setReturnCode(BUTTON_STOP_ID);
            }
            super.close();
        }

        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, BUTTON_STOP_ID,
                    Messages.AudioNotesDialog_Button_Stop, false);
            createButton(parent, IDialogConstants.CANCEL_ID,
                    IDialogConstants.CANCEL_LABEL, false);
        }
    }

    /**
     * Custom button id used both to create the stop button and to recognize the confirmation's
     * return code.
     */
    private static final int BUTTON_STOP_ID = 1025;

    /**
     * Created in createDialogArea and null before then; the selection paths check it and its
     * control's disposal before use.
     */
    private AudioNotesViewer viewer;

    /**
     * Editor whose selection provider currently holds this dialog as an async listener; null when
     * no editor is tracked.
     */
    private IEditorPart contributingPart;

    /**
     * Page captured at creation; doClose removes the part listener from this same page.
     */
    private IWorkbenchPage page;

    /**
     * Shared across all windows: entries are added when a dialog area is built and removed only
     * after close succeeds.
     */
    private static List<AudioNotesDialog> instances = new ArrayList<AudioNotesDialog>();

    protected AudioNotesDialog(Shell parentShell) {
        super(parentShell);
        // The title-only style gives the shell no close box, so closing goes through the Close
        // button; not blocking on open lets showAudioNotesDialog return at once.
        setShellStyle(SWT.TITLE);
        setBlockOnOpen(false);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.AudioNotesDialog_title);
    }

    protected void initializeBounds() {
        Rectangle rect = getParentShell().getBounds();
        // Left edge at 3/5 of the parent width, top at 1/7 of its height, sized 1/5 wide and 1/2
        // tall; e.g. a 1000x700 parent at (0,0) gives bounds (600, 100, 200, 350).
        getShell().setBounds(rect.x + rect.width * 3 / 5,
                rect.y + rect.height / 7, rect.width / 5, rect.height / 2);
        super.initializeBounds();
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, true);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        composite
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setBackground(
                composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

        viewer = new AudioNotesViewer(true);

        viewer.createControl(composite);

        // The page comes from the currently active workbench window, not from the parent shell's
        // window.
        page = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage();

        page.addPartListener(this);

        // The agent listener is what lets stopped() close this dialog when recording or playback
        // ends.
        AudioNotesPlugin.getDefault().getAgent().addAudioListener(this);

        // Adopts the editor that is active at opening as if it had just been activated; when there
        // is none, partActivated ignores the null.
        partActivated(page.getActiveEditor());
        // The dialog is registered only here, while the area is built inside open(), so every
        // listed dialog has a shell.
        instances.add(this);

        return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID,
                IDialogConstants.CLOSE_LABEL, false);
    }

    /**
     * The Close button is routed through close(), so the recording confirmation still applies.
     */
    protected void buttonPressed(int buttonId) {
        if (IDialogConstants.CLOSE_ID == buttonId)
            close();
    }

    public boolean close() {
        // While recording, only the stop choice in the confirmation continues to doClose; any
        // other choice returns false and the dialog stays open.
        if (isRecording()) {
            ConfirmCloseDialog confirmDialog = new ConfirmCloseDialog(
                    getShell());
            int returnCode = confirmDialog.open();
            if (BUTTON_STOP_ID == returnCode) {
                return doClose();
            } else {
                return false;
            }
        }
        return doClose();
    }

    /**
     * Runs teardown in this order: queue a stop if still recording, dispose the viewer, drop the
     * agent listener, then close the shell. The instance entry, part listener and editor selection
     * listener are released only if the shell actually closed.
     */
    public boolean doClose() {
        if (isRecording()) {
            // The stop is queued with asyncExec, so it runs later on the display thread, after the
            // listener removal below.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    AudioNotesPlugin.getDefault().getAgent().stop();
                }
            });
        }
        if (null != viewer)
            viewer.dispose();
        AudioNotesPlugin.getDefault().getAgent().removeAudioListener(this);
        boolean isClosed = super.close();

        if (isClosed) {
            instances.remove(this);
            page.removePartListener(this);
            // Detaches the async selection listener from the last tracked editor.
            setContributingPart(null);
        }
        return isClosed;
    }

    /**
     * Called by the editor's DelegatedSelectionProvider. It forwards the selection and its source,
     * but skips events that arrive before the viewer exists or after its control is disposed.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        if (viewer != null && viewer.getControl() != null
                && !viewer.getControl().isDisposed())
            viewer.setSelection(event.getSelection(),
                    event.getSelectionProvider());
    }

    /**
     * Only editors become the contributing part; activating a view leaves the current editor in
     * place.
     */
    public void partActivated(IWorkbenchPart part) {
        if (part instanceof IEditorPart) {
            setContributingPart((IEditorPart) part);
        }
    }

    private void setContributingPart(IEditorPart part) {
        // Passing the same part again, including null to null, does nothing, so reactivating one
        // editor neither registers the listener twice nor pushes its selection again.
        if (part == contributingPart)
            return;

        if (contributingPart != null) {
            // Precondition: the editor site's selection provider must be a
            // DelegatedSelectionProvider, or this cast throws ClassCastException.
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) contributingPart
                    .getSite().getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.removeAsyncSelectionChangedListener(this);
            }
        }

        contributingPart = part;

        if (contributingPart != null) {
            DelegatedSelectionProvider selectionProvider = (DelegatedSelectionProvider) contributingPart
                    .getSite().getSelectionProvider();
            if (selectionProvider != null) {
                selectionProvider.addAsyncSelectionChangedListener(this);
            }
        }

        // Pushes the new editor's selection, or StructuredSelection.EMPTY with a null provider
        // when part is null, so the viewer does not keep showing the previous editor's selection.
        if (viewer != null && viewer.getControl() != null
                && !viewer.getControl().isDisposed())
            viewer.setSelection(getSelection(part),
                    part == null ? null : part.getEditorSite()
                            .getSelectionProvider());
    }

    /**
     * Falls back to StructuredSelection.EMPTY when there is no part or when its site has no
     * selection provider.
     */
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
     * Closing the tracked editor detaches from it; the next editor that is activated becomes the
     * new source.
     */
    public void partClosed(IWorkbenchPart part) {
        if (part == contributingPart)
            setContributingPart(null);
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    public void partOpened(IWorkbenchPart part) {
    }

    /**
     * Reads the shared agent, so it reports recording no matter which window or dialog started it.
     */
    private static boolean isRecording() {
        return AudioNotesPlugin.getDefault().getAgent().isRecording();
    }

    public void started(ITopic topic, boolean recordOrPlayback) {
    }

    /**
     * Any stop of recording or playback closes the dialog without confirmation, because doClose
     * skips the recording prompt.
     */
    public void stopped(ITopic topic, boolean recordOrPlayback) {
        doClose();
    }

    public void valuesChanged(ITopic topic, AudioValues values,
            boolean recordOrPlayback) {
    }

    /**
     * A null window falls back to the active workbench window. If an open instance already has
     * that window's shell as its parent, nothing happens; otherwise a new dialog opens without
     * blocking.
     */
    public static void showAudioNotesDialog(IWorkbenchWindow window) {
        if (null == window)
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (instances.size() > 0)
            for (AudioNotesDialog dialog : instances)
                if (dialog.getParentShell().equals(window.getShell()))
                    return;
        AudioNotesDialog dialog = new AudioNotesDialog(window.getShell());
        dialog.open();
    }
}
