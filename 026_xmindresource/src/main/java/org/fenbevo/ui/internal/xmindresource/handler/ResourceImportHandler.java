/*
 * Opens the resource import wizard in a modal dialog over the active workbench window. The wizard
 * is initialised with the workbench and an empty selection, so it does not see what the user has
 * selected.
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
import org.fenbevo.ui.internal.xmindresource.ResourceImportWizard;

public class ResourceImportHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindow(event);
        if (win == null)
            return null;
        Shell shell = win.getShell();
        if (shell == null || shell.isDisposed())
            return null;

        ResourceImportWizard resourceImportWizard2 = new ResourceImportWizard();
        resourceImportWizard2.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        // Unlike the export handlers, this handler neither registers the wizard as a page-changed
        // listener nor preselects a page.
        WizardDialog dialog = new WizardDialog(shell, resourceImportWizard2);
        dialog.create();
        dialog.open();
        return null;
    }

}
