/*
 * Opens the resource export wizard in a dialog when the command runs, if an active shell exists.
 * The usage count, the wizard setup and the dialog steps sit in a Runnable passed to
 * VerifyUI20141031.runAction20141031 with an action id and a display name, so they happen only
 * when that call runs it.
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

public class ResourceExportHandler extends AbstractHandler {

    /* (non-Javadoc)
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Final so the anonymous Runnable can capture it as the dialog parent; without an active
        // shell the handler returns null and opens nothing.
        final Shell shell = HandlerUtil.getActiveShell(event);
        if (shell == null)
            return null;

        VerifyUI20141031.runAction20141031("ExportResources", //$NON-NLS-1$
                Messages.ResourceExportHandler_Name, 7, new Runnable() {

                    public void run() {
                        VerifyUI20141031.getUsageDataCollector().increase("ExportResourcesCount"); //$NON-NLS-1$
                        ResourceExportWizard2 wizard = new ResourceExportWizard2();
                        // An empty selection is passed, so whatever is selected in the workbench
                        // is not handed to the wizard.
                        wizard.init(PlatformUI.getWorkbench(),
                                StructuredSelection.EMPTY);
                        WizardDialog wizardDialog = new WizardDialog(shell,
                                wizard);
                        // The wizard is registered as a page-change listener before create(), so
                        // it is told of every page switch in this dialog.
                        wizardDialog.addPageChangedListener(wizard);
                        wizardDialog.create();
                        wizardDialog.open();
                    }
                }, null);
        return null;
    }

}
