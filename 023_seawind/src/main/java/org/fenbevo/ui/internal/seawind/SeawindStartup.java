/*
 * Wires up cloud sync when the workbench starts, tears it down on exit, and guards sign-out of the
 * primary account. earlyStartup builds a client (a directory-backed mock when debug options ask
 * for one), a job runner and a SeawindSyncer. It hands the syncer to the shared library, starts it
 * for the account found in the evaluation context, and then listens for that account's
 * authentication events. Before sign-out, dirty cloud editors must be closed and the user must
 * confirm in a SignOutConfirmationDialog; otherwise an InterruptedException vetoes it.
 * postShutdown removes the listener and runs the syncer's shutdown under a progress monitor.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.fenbevo.core.IAccount;
import net.fenbevo.core.IAuthenticationListener;
import net.fenbevo.core.IAuthenticationListener2;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;
import org.fenbevo.core.io.DirectoryStorage;
import org.fenbevo.seawind.internal.core.JSON;
import org.fenbevo.seawind.internal.core.SeawindClient;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.resources.FontUtils;

public class SeawindStartup implements IStartup, IWorkbenchListener,
        IAuthenticationListener, IAuthenticationListener2 {

    /**
     * Set in earlyStartup and cleared at the end of postShutdown; findPrimaryAccount and
     * preUnauthenticate read it, so they only work between those two calls.
     */
    private IWorkbench workbench = null;

    /**
     * Shared library from the plugin; it receives the syncer here, and sign-out changes its status
     * and active flag.
     */
    private SeawindLibrary library = null;

    private IAccount account = null;

    /**
     * Created once in earlyStartup; every authentication callback and postShutdown dereference it,
     * so they rely on earlyStartup having finished first.
     */
    private SeawindSyncer syncer;

    /**
     * The order of steps matters: the library gets the syncer before syncer.startUp, and the
     * authentication listener is added last, so no callback reaches a syncer that has not been
     * started.
     */
    public void earlyStartup() {
        workbench = PlatformUI.getWorkbench();
        workbench.addWorkbenchListener(this);
        library = SeawindUIPlugin.getSeawindLibrary();
        SeawindClient client;
        boolean mocked = SeawindUIPlugin.isDebugging("/debug/mock", false); //$NON-NLS-1$
        String mockPath = SeawindUIPlugin
                .getDebugOption("/debug/mock/repoPath", null); //$NON-NLS-1$
        // The mock is used only when the mock flag is on and repoPath is non-null and non-empty;
        // for example, the flag on with no repoPath still gives the real SeawindClient.
        if (mocked && mockPath != null && !"".equals(mockPath)) { //$NON-NLS-1$
            client = new MockedSeawindClient(new DirectoryStorage(new File(
                    mockPath)));
            // Mock mode also turns on the shared JSON debug flag for the whole process.
            JSON.DEBUG = true;
            System.out.println("Seawind client is mocked."); //$NON-NLS-1$
        } else {
            client = new SeawindClient();
        }
        if (SeawindUIPlugin.isDebugging("/debug/sync/log/requests", false)) { //$NON-NLS-1$
            client.debug();
        }
        boolean debugJobs = SeawindUIPlugin.isDebugging("/debug/sync/log/jobs", //$NON-NLS-1$
                false);
        // The runner gets 2 when job logging is on and 0 otherwise; what that value means is
        // decided inside JobRunner.
        JobRunner jobRunner = new JobRunner(debugJobs ? 2 : 0);
        if (debugJobs) {
            jobRunner.debug();
        }
        account = findPrimaryAccount();
        // Startup stops here with an assertion failure if the evaluation context has no primary
        // account.
        Assert.isNotNull(account);
        syncer = new SeawindSyncer(library, client, jobRunner);
        library.setSyncer(syncer);
        syncer.startUp(account);
        account.addAuthenticationListener(this);
    }

    /**
     * Always returns true, so sync never vetoes workbench shutdown; the cleanup happens in
     * postShutdown instead.
     */
    public boolean preShutdown(IWorkbench workbench2, boolean forced) {
        return true;
    }

    public void postShutdown(IWorkbench workbench2) {
        // The listener is removed before shutdown starts, so no authentication event arrives while
        // the syncer is shutting down.
        account.removeAuthenticationListener(this);
        account = null;
        ProgressMonitorDialog progress = new ProgressMonitorDialog(null);
        // With openOnRun off, the dialog is not shown just because run starts; run(true, true,
        // ...) forks syncer.shutDown off the UI thread and allows cancelling.
        progress.setOpenOnRun(false);
        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                try {
                    // Interruption or cancellation ends the wait quietly; any other exception
                    // thrown here is handled by SafeRunner rather than escaping postShutdown.
                    progress.run(true, true, new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            syncer.shutDown(monitor);
                        }
                    });
                } catch (InterruptedException ignore) {
                } catch (OperationCanceledException ignore) {
                }
            }

        });
        workbench = null;
    }

    /**
     * Looks the account up as a variable of the evaluation service's current state; the result can
     * be null, which earlyStartup rejects with its assertion.
     */
    private IAccount findPrimaryAccount() {
        IEvaluationService service = (IEvaluationService) workbench
                .getService(IEvaluationService.class);
        Assert.isNotNull(service);
        IEvaluationContext state = service.getCurrentState();
        return (IAccount) state
                .getVariable("net.fenbevo.ui.primaryAccount"); //$NON-NLS-1$
    }

    /**
     * Only forwards to the syncer; unlike onUnauthenticated, it does not touch the library's
     * status or active flag.
     */
    @Override
    public void onAuthenticated(IAccount account) {
        syncer.onAuthorized(account);
    }

    /**
     * The library is set to status 1 and inactive before the syncer is told, so code that checks
     * isActive, such as preUnauthenticate, sees the signed-out state from then on.
     */
    @Override
    public void onUnauthenticated(IAccount account) {
        library.setStatus(1);
        library.setActive(false);
        syncer.onUnauthorized(account);
    }

    /**
     * Veto hook that runs before sign-out: returning normally allows it, while throwing
     * InterruptedException with the monitor cancelled blocks it. When the library is already
     * inactive, nothing is checked or asked.
     */
    @Override
    public void preUnauthenticate(IProgressMonitor monitor, IAccount account)
            throws InterruptedException {
        if (! library.isActive()) {
            return;
        }

        List<IEditorReference> dirtySeawindEditorReferences = new ArrayList<IEditorReference>();

        // Only the first workbench window's active page is scanned; editors in other windows are
        // not collected.
        IWorkbenchWindow[] workbenchWindows = workbench.getWorkbenchWindows();
        IWorkbenchWindow workbenchWindow = workbenchWindows.length > 0
                ? workbenchWindows[0] : null;
        if (workbenchWindow != null) {
            IWorkbenchPage workbenchPage = workbenchWindow.getActivePage();
            if (workbenchPage != null) {
                IEditorReference[] editorReferences = workbenchPage
                        .getEditorReferences();

                if (editorReferences != null && editorReferences.length > 0) {
                    for (IEditorReference editorReference : editorReferences) {
                        if (editorReference != null) {
                            IEditorPart editor = editorReference
                                    .getEditor(false);
                            // editors that are not restored yet cannot be dirty
                            if (editor != null && editor.isDirty()
                                    && editor.getAdapter(IWorkbookRef.class) instanceof SeawindWorkbookRef) {
                                dirtySeawindEditorReferences.add(editorReference);
                            }
                        }
                    }
                }
            }

            // When dirty cloud editors are open, this sign-out is refused. The closes are queued
            // with asyncExec and run on the UI thread after this method has thrown. Each editor is
            // restored, activated and closed with a save prompt, and the loop stops at the first
            // editor the user keeps open.
            if (dirtySeawindEditorReferences.size() > 0) {
                workbench.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        for (IEditorReference editorReference : dirtySeawindEditorReferences) {
                            IEditorPart editor = editorReference
                                    .getEditor(true);

                            workbenchPage.activate(editor);

                            boolean closed = workbenchPage.closeEditor(editor,
                                    true);
                            if (!closed)
                                break;
                        }
                    }

                });
                monitor.setCanceled(true);
                throw new InterruptedException();
            }
        }

        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

        // A one-element array carries the answer out of the runnable, which cannot assign a local
        // variable; syncExec blocks until the dialog closes, so the value is settled when it is
        // read below.
        final boolean[] doIt = new boolean[] { false };
        workbench.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                SignOutConfirmationDialog dialog = new SignOutConfirmationDialog(
                        null,
                        SeawindMessages.SignOutConfirmationDialog_title,
                        null,
                        SeawindMessages.SignOutConfirmationDialog_mainMessage,
                        SeawindMessages.SignOutConfirmationDialog_subMessage2,
                        MessageDialog.WARNING,

                        new String[] {
                                IDialogConstants.CANCEL_LABEL,
                                SeawindMessages.SignOutConfirmationDialog_DeleteAndSignOutButton_text

                        }, 0);

                // The buttons are [Cancel, Delete and sign out] with Cancel as the default, so
                // only index 1 approves; any other result, for example 0 from Cancel, keeps doIt
                // false and cancels.
                if (dialog.open() == 1) {
                    doIt[0] = true;
                }
            }

        });

        if (!doIt[0]) {
            subMonitor.setCanceled(true);
            throw new InterruptedException();
        }

    }

    /**
     * Warning dialog that shows the image on the left, a bold main message and a plain sub-message
     * below it.
     */
    static class SignOutConfirmationDialog extends MessageDialog {

        /**
         * Created in configureShell and tied to the shell, so the bold font it hands out is
         * disposed together with the dialog.
         */
        private ResourceManager resources;

        private String subMessage;

        public SignOutConfirmationDialog(Shell parentShell,
                String dialogTitle, Image dialogTitleImage, String mainMessage,
                String subMessage, int dialogImageType,
                String[] dialogButtonLabels, int defaultIndex) {
            super(parentShell, dialogTitle, dialogTitleImage, mainMessage,
                    dialogImageType, dialogButtonLabels, defaultIndex);
            this.subMessage = subMessage;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            resources = new LocalResourceManager(JFaceResources.getResources(),
                    shell);
        }

        /**
         * The returned two-column composite holds only the image label; the text section is built
         * separately on parent by createMessagesSection.
         */
        protected Control createMessageArea(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));

            composite.setBackground(parent.getBackground());

            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            layout.verticalSpacing = 0;
            layout.horizontalSpacing = 0;
            composite.setLayout(layout);

            Image image = getImage();
            if (image != null) {
                imageLabel = new Label(composite, SWT.NULL);
                // Gives the image the label's background so its transparent pixels blend into the
                // dialog.
                image.setBackground(imageLabel.getBackground());
                imageLabel.setImage(image);
                addAccessibleListeners(imageLabel, image);
                GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
                        .grab(false, true).applyTo(imageLabel);
            }

            createMessagesSection(parent);

            return composite;
        }

        private Composite createMessagesSection(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));

            composite.setBackground(parent.getBackground());

            GridLayout layout = new GridLayout(1, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            layout.marginBottom = 10;
            layout.verticalSpacing = 5;
            layout.horizontalSpacing = 0;
            composite.setLayout(layout);

            // message is MessageDialog's main text. Its bold font comes from resources, which is
            // already set because the shell is configured before its contents are created.
            if (message != null) {
                messageLabel = new Label(composite, getMessageLabelStyle());
                messageLabel.setFont((Font) resources.get(FontDescriptor
                        .createFrom(FontUtils.bold(messageLabel.getFont()
                                .getFontData(), true))));
                messageLabel.setText(message);

                // A width hint of 300 dialog units makes long text wrap instead of widening the
                // dialog; -1 keeps the computed height.
                GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
                        .grab(true, false)
                        .hint(convertHorizontalDLUsToPixels(300), -1)
                        .applyTo(messageLabel);
            }

            // The sub-message keeps the label's normal font.
            if (subMessage != null) {
                Label messageLabel2 = new Label(composite,
                        getMessageLabelStyle());
                messageLabel2.setText(subMessage);

                GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
                        .grab(true, false)
                        .hint(convertHorizontalDLUsToPixels(300), -1)
                        .applyTo(messageLabel2);
            }

            return composite;
        }

        private void addAccessibleListeners(Label label, final Image image) {

            label.getAccessible().addAccessibleListener(
                    new AccessibleAdapter() {

                        @Override
                        public void getName(AccessibleEvent event) {
                            String accessibleMessage = getAccessibleMessageFor(image);
                            if (accessibleMessage == null) {
                                return;
                            }
                            event.result = accessibleMessage;
                        }

                    });
        }

        /**
         * Maps the four standard MessageDialog images to their localized JFace names; any other
         * image gives null, and getName then leaves the accessible name unchanged.
         */
        final String getAccessibleMessageFor(Image image1) {
            if (image1.equals(getErrorImage())) {
                return JFaceResources.getString("error"); //$NON-NLS-1$
            }

            if (image1.equals(getWarningImage())) {
                return JFaceResources.getString("warning"); //$NON-NLS-1$
            }

            if (image1.equals(getInfoImage())) {
                return JFaceResources.getString("info"); //$NON-NLS-1$
            }

            if (image1.equals(getQuestionImage())) {
                return JFaceResources.getString("question"); //$NON-NLS-1$
            }
            return null;
        }

    }
}
