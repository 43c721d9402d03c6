/*
 * Opens the resource export wizard in a modal dialog over the active window and passes page index
 * 2 to it before the dialog is shown. Otherwise it takes the same steps as the other export
 * handlers.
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

/**
 * Opens the resource export wizard on its markers tab.
 */
public class MarkersExportHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindow(event);
        // Without an active window, or with a missing or disposed shell, there is no parent for
        // the dialog, so the command returns without doing anything.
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
        resourceExportWizard2.showPageItem(2);
        dialog.open();
        return null;
    }

}
