/*
 * Handles a command by opening the resource export wizard in a modal dialog over the active
 * workbench window. Page index 3 is passed to the wizard before the dialog appears. The wizard
 * gets an empty selection and receives the dialog's page-change events, and the handler returns
 * null.
 */
package org.fenbevo.ui.internal.xmindresource.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.xmindresource.ResourceExportWizard2;

public class ClipartsExportHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindow(event);
        if (win == null)
            return null;
        Shell shell = win.getShell();
        if (shell == null || shell.isDisposed())
            return null;

        ResourceExportWizard2 resourceExportWizard2 = new ResourceExportWizard2();
        resourceExportWizard2.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        WizardDialog dialog = new WizardDialog(shell, resourceExportWizard2);
        dialog.addPageChangedListener(resourceExportWizard2);
        dialog.create();
        // This call sits between create and open, so it acts on a dialog whose contents exist but
        // which the user has not yet seen.
        resourceExportWizard2.showPageItem(3);
        dialog.open();
        return null;
    }

}
