/*
 * Opens the resource import wizard in a dialog when the command runs, if an active shell exists.
 * The usage count, the wizard setup and the dialog steps are wrapped in a Runnable passed to
 * VerifyUI20141031.runAction20141031, which also receives an action id and a display name.
 */
package org.fenbevo.ui.internal.xmindresource;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class ResourceImportHandler extends AbstractHandler {

    /* (non-Javadoc)
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Final so the Runnable below can use it as the dialog parent; a null shell ends the
        // command with a null result.
        final Shell shell = HandlerUtil.getActiveShell(event);
        if (shell == null)
            return null;

        VerifyUI20141031.runAction20141031("ImportResources", //$NON-NLS-1$
                Messages.ResourceExportHandler_Name, 7, new Runnable() {

                    public void run() {
                        // Bumps a usage counter under its own key each time the Runnable runs,
                        // before the wizard is built.
                        VerifyUI20141031.getUsageDataCollector().increase("ImportResources"); //$NON-NLS-1$
                        ResourceImportWizard wizard = new ResourceImportWizard();
                        wizard.init(PlatformUI.getWorkbench(),
                                StructuredSelection.EMPTY);
                        WizardDialog wizardDialog = new WizardDialog(shell,
                                wizard);
                        wizardDialog.create();
                        wizardDialog.open();
                    }
                }, null);
        return null;
    }

}
