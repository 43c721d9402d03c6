/*
 * Opens the PDF export wizard for the Gantt chart that is currently shown. The command runs only
 * when the active part is a GanttView; its current viewer is handed to the wizard, and the dialog
 * opens on the workbench window's shell. Every path returns null.
 */
package org.fenbevo.ui.gantt.exports.vector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.gantt.GanttPlugin;
import org.fenbevo.ui.gantt.GanttView;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;

public class ExportToPdfHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if (!(part instanceof GanttView))
            return null;
        GanttViewer ganttViewer = ((GanttView) part).getCurrentViewer();

        // The wizard is built and initialised with a null selection before the window checks, so
        // it is also created when no dialog ends up opening.
        ExportToPdfWizard wizard = new ExportToPdfWizard(ganttViewer);
        wizard.init(GanttPlugin.getDefault().getWorkbench(), null);

        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null)
            return null;

        Shell parentShell = window.getShell();
        // A missing or disposed shell cannot parent a dialog, so the command ends quietly instead.
        if (parentShell == null || parentShell.isDisposed())
            return null;

        WizardDialog dialog = new WizardDialog(parentShell, wizard);
        dialog.open();
        return null;
    }

}
