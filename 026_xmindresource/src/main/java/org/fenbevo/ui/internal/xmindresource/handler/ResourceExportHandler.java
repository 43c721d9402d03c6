/*
 * Opens the resource export wizard in a modal dialog over the active window without choosing a
 * starting page. The dialog therefore opens on whatever page the wizard presents first.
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

public class ResourceExportHandler extends AbstractHandler {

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
        // The wizard is also the dialog's page-changed listener, so it must implement that
        // listener interface; the import handler skips this step.
        dialog.addPageChangedListener(resourceExportWizard2);
        dialog.create();
        // A dialog's open blocks until the dialog closes, so execute returns only after the user
        // finishes or cancels.
        dialog.open();
        return null;
    }

}
