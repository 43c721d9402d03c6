/*
 * Wizard page that asks an IExportAvailabilityChecker whether export can proceed, then either
 * moves the wizard on or shows why it cannot. setVisible queues checkAvailability on the UI
 * thread. That method runs the checker on a daemon thread while a ProgressMonitorDialog polls for
 * the answer. Once set, the answer stays cached in available, so later visits to the page skip the
 * checker. In this class only ok() marks the page complete.
 */
package org.fenbevo.ui.internal.exports.msoffice;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.ui.util.Logger;

public class CheckAvailabilityPage extends WizardPage {

    private static final String PAGE_NAME_PREFIX = "org.fenbevo.ui.export.win32.check."; //$NON-NLS-1$

    private String applicationName;

    private IExportAvailabilityChecker checker;

    private Label messageLabel;

    /**
     * Null until the checker answers; volatile because the checker thread writes it while another
     * thread polls it.
     */
    private volatile Boolean available;

    public CheckAvailabilityPage(String applicationName,
            IExportAvailabilityChecker checker) {
        super(PAGE_NAME_PREFIX + applicationName,
                NLS.bind(Messages.ExportMSOffice_Check_title, applicationName),
                null);
        this.applicationName = applicationName;
        this.checker = checker;
        // Keeps the wizard from moving past this page until ok() runs.
        setPageComplete(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout());

        messageLabel = new Label(page, SWT.WRAP);
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        setControl(page);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Deferred so the page is drawn before the possibly slow check starts.
            Display.getCurrent().asyncExec(new Runnable() {
                public void run() {
                    checkAvailability();
                }
            });
        }
    }

    private void checkAvailability() {
        if (available == null) {
            final ProgressMonitorDialog dialog = new ProgressMonitorDialog(
                    getShell());
            // Only the timer below opens the dialog, after 500 ms and only if the check is not
            // done, so a check that answers in 100 ms shows no dialog.
            dialog.setOpenOnRun(false);
            final boolean[] done = new boolean[] { false };
            Display.getCurrent().timerExec(500, new Runnable() {
                public void run() {
                    if (!done[0])
                        dialog.open();
                }
            });
            try {
                dialog.run(true, true, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        monitor.beginTask(
                                NLS.bind(Messages.ExportMSOffice_Check_title,
                                        applicationName),
                                1);
                        // A separate daemon thread lets the loop below stop on Cancel within about
                        // 20 ms even if the checker hangs, and the hung thread does not keep the
                        // JVM alive.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                available = checker.checkAvailability();
                            }
                        });
                        thread.setDaemon(true);
                        thread.setName("Check " + applicationName); //$NON-NLS-1$
                        thread.start();
                        // On Cancel, available stays null and the page falls through to fail(); a
                        // late answer from the daemon thread is used on the next visit.
                        while (available == null && !monitor.isCanceled()) {
                            Thread.sleep(20);
                        }
                        monitor.done();
                        done[0] = true;
                    }
                });
            } catch (InvocationTargetException e) {
                Logger.log(e, "Failed to check availability: " + applicationName); //$NON-NLS-1$
            } catch (InterruptedException e) {
                // ignore
            }
        }

        if (available != null && available.booleanValue()) {
            ok();
        } else {
            fail();
        }
    }

    private void ok() {
        setPageComplete(true);
        IWizardPage nextPage = getNextPage();
        if (nextPage != null) {
            // showPage makes this page the next page's predecessor; resetting it afterwards makes
            // Back from the next page skip the check page.
            IWizardPage previousPage = getPreviousPage();
            getContainer().showPage(nextPage);
            nextPage.setPreviousPage(previousPage);
        }
    }

    /**
     * The page stays incomplete, so the user cannot move on from here.
     */
    private void fail() {
        messageLabel.setText(NLS.bind(Messages.ExportMSOffice_Unavailable_message,
                applicationName));
        setDescription(NLS.bind(Messages.ExportMSOffice_Unavailable_description,
                applicationName));
    }

}
