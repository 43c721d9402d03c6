/*
 * Same flow as the image export command, but opens the PDF export wizard for the active
 * GanttView's current viewer. Nothing happens when another part is active or when the window is
 * missing or its shell is disposed, and the handler always returns null.
 */
package org.fenbevo.ui.gantt.export;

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
import org.fenbevo.ui.gantt.exports.vector.ExportToPdfWizard;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;

public class ExportToPdfHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        // Only a GanttView can supply the viewer the wizard draws from.
        if (!(part instanceof GanttView)) {
            return null;
        }
        GanttViewer ganttViewer = ((GanttView) part).getCurrentViewer();
        ExportToPdfWizard wizard = new ExportToPdfWizard(ganttViewer);
        wizard.init(GanttPlugin.getDefault().getWorkbench(), null);
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null) {
            return null;
        }
        Shell parentShell = window.getShell();
        // A disposed shell cannot parent a dialog, so the command quietly stops here.
        if (parentShell == null || parentShell.isDisposed()) {
            return null;
        }
        WizardDialog dialog = new WizardDialog(parentShell, wizard);
        dialog.open();
        return null;
    }

}
