/*
 * Opens the project export wizard as a blocking dialog over the active workbench window. The
 * active part is not checked, so the command works from any view. It stops without showing
 * anything if there is no window or its shell is gone.
 */
package org.fenbevo.ui.gantt.export;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.internal.aspose.exports.project.ProjectExportWizard;

public class ExportToProjectHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ProjectExportWizard wizard = new ProjectExportWizard();
        // Initialised with a null selection, so the wizard gets nothing from the current
        // selection.
        wizard.init(GanttPlugin.getDefault().getWorkbench(), null);
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null) {
            return null;
        }
        Shell parentShell = window.getShell();
        if (parentShell == null || parentShell.isDisposed()) {
            return null;
        }
        WizardDialog dialog = new WizardDialog(parentShell, wizard);
        dialog.open();
        return null;
    }

}
