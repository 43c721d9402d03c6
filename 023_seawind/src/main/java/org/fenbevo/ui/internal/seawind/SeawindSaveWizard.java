/*
 * Offers the seawind cloud library as a save destination. askForTargetURI makes sure the primary
 * account is signed in and the library is connected. If it isn't signed in, it shows a sign-in
 * dialog and then a cancellable wait-for-connection dialog. Once that succeeds, it asks the
 * library for a new workbook URI based on the proposed name. getPriorityFor ranks the wizard
 * higher while the library is active.
 */
package org.fenbevo.ui.internal.seawind;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import net.fenbevo.core.IAccount;
import net.fenbevo.ui.internal.auth.AuthenticationDialog;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.ui.wizards.ISaveContext;
import org.fenbevo.ui.wizards.ISaveWizard;
import org.fenbevo.ui.wizards.SaveOptions;

public class SeawindSaveWizard implements ISaveWizard {

    public static final String ID = "org.fenbevo.ui.saveWizards.seawind"; //$NON-NLS-1$

    public URI askForTargetURI(ISaveContext context, SaveOptions options)
            throws SaveWizardNotAvailable {
        IAccount account = (IAccount) context
                .getContextVariable("net.fenbevo.ui.primaryAccount"); //$NON-NLS-1$
        // The context must supply the account under "net.fenbevo.ui.primaryAccount"; Assert fails
        // otherwise.
        Assert.isNotNull(account);

        SeawindLibrary library = SeawindUIPlugin.getSeawindLibrary();
        // The sign-in dialog and the wait dialog appear only for an account that is not signed in
        // yet. An account that is signed in but inactive fails right away without waiting.
        if (!account.isAuthenticated()) {
            Shell parentShell = (Shell) context.getContextVariable(Shell.class);
            AuthenticationDialog authenticationDialog = new AuthenticationDialog(
                    parentShell, account, null);
            authenticationDialog.open();
            // If sign-in was not completed, null is returned instead of throwing, so no target is
            // produced and no unavailability error is raised.
            if (!account.isAuthenticated())
                return null;
            // Anything other than OK from the wait dialog, such as Cancel or a failed wait, is
            // reported as the cloud not being activated.
            int ret = new WaitForSeawindConnectionDialog(parentShell).open();
            if (ret != Window.OK)
                throw new SaveWizardNotAvailable(
                        SeawindMessages.SaveWizardNotAvailable_CloudNotActivated);

        } else if (!library.isActive()) {
            throw new SaveWizardNotAvailable(
                    SeawindMessages.SaveWizardNotAvailable_CloudNotActivated);
        }

        return library.createNewWorkbookRefURI(options.proposalName(), true);
    }

    public int getPriorityFor(ISaveContext context, SaveOptions options) {
        // Returns 75 while the library is active and 25 otherwise.
        return SeawindUIPlugin.getSeawindLibrary().isActive() ? 75 : 25;
    }

    /**
     * Shows the waiting message with a single Cancel button and, while it is open, blocks on
     * SeawindLibrary.waitForConnection inside open().
     */
    static class WaitForSeawindConnectionDialog extends MessageDialog {

        private ProgressMonitorPart monitor;

        public WaitForSeawindConnectionDialog(Shell parentShell) {
            super(parentShell, SeawindMessages.WaitForCloudActivationDialog_title,
                    null, SeawindMessages.WaitForCloudActivationDialog_message,
                    INFORMATION, new String[] { IDialogConstants.CANCEL_LABEL },
                    -1);
            // A non-blocking open makes super.open() return right after the shell appears, with
            // the initial OK return code, so the override can start waiting while the dialog is
            // visible.
            setBlockOnOpen(false);
        }

        @Override
        public int open() {
            int ret = super.open();
            if (ret != OK)
                return ret;

            // Index 0 is the only button, Cancel, given in the constructor.
            Button cancel = getButton(0);
            if (monitor == null) {
                // The progress part is created only once per dialog, then hidden and excluded from
                // layout. It serves only to pass clicks on Cancel to the monitor that
                // waitForConnection receives.
                monitor = new ProgressMonitorPart(getShell(), null);
            }
            monitor.setVisible(false);
            monitor.setLayoutData(
                    new GridData(SWT.FILL, SWT.CENTER, true, false));
            ((GridData) monitor.getLayoutData()).exclude = true;
            monitor.attachToCancelComponent(cancel);

            try {
                // Running with fork true puts the wait on a separate thread while the display
                // keeps handling events, so the Cancel button still responds during the wait.
                ModalContext.run(new IRunnableWithProgress() {

                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        SeawindUIPlugin.getSeawindLibrary()
                                .waitForConnection(monitor);
                    }
                }, true, monitor, getParentShell().getDisplay());
                setReturnCode(OK);

            } catch (InvocationTargetException e) {
                setReturnCode(CANCEL);
                return CANCEL;
            } catch (InterruptedException e) {
                setReturnCode(CANCEL);
                return CANCEL;
            } finally {
                // This runs on every path, after the return code is set, so the Cancel link is
                // removed and the dialog is closed both on success and on failure.
                monitor.removeFromCancelComponent(cancel);
                close();
            }

            return OK;
        }
    }
}
