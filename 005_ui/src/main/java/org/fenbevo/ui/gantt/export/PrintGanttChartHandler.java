/*
 * Command handler that prints the chart of the active Gantt view. execute checks for a Gantt view
 * with input and an open workbench shell, then runs print through
 * VerifyUI20141031.runAction20141031. print shows the Gantt setup dialog, then the system print
 * dialog, and hands both results to GanttPrintClient.
 */
package org.fenbevo.ui.gantt.export;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt.GanttView;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;

public class PrintGanttChartHandler extends AbstractHandler {

    /**
     * Always returns null. When any precondition fails, it does nothing and shows no message.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if (!(part instanceof GanttView))
            return null;

        final GanttViewer ganttViewer = ((GanttView) part).getCurrentViewer();
        if (ganttViewer == null || ganttViewer.getInput() == null)
            return null;

        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null)
            return null;
        final Shell parentShell = window.getShell();
        if (parentShell == null || parentShell.isDisposed())
            return null;

        // The runnable records a usage event before printing; the viewer and shell are captured as
        // final locals.
        VerifyUI20141031.runAction20141031("PrintGantt", //$NON-NLS-1$
                GanttMessages.PrintGanttChart_ActionName, 3, new Runnable() {
                    public void run() {
                        VerifyUI20141031.getUsageDataCollector()
                                .trackEvent("Gantt", "PrintGantt"); //$NON-NLS-1$ //$NON-NLS-2$
                        print(ganttViewer, parentShell);
                    }
                }, null);

        return null;
    }

    /**
     * Cancelling either dialog stops the print without side effects.
     */
    private void print(GanttViewer ganttViewer, Shell parentShell) {
        PrintGanttSetupDialog setupDialog = new PrintGanttSetupDialog(
                parentShell, ganttViewer);
        int open = setupDialog.open();
        if (open == Window.CANCEL)
            return;
        IDialogSettings settings = setupDialog.getSettings();

        PrinterData printerData = new PrinterData();
        try {
            // Uses the orientation saved by the setup dialog; a missing or invalid value falls
            // back to landscape.
            printerData.orientation = settings.getInt("orientation"); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            printerData.orientation = PrinterData.LANDSCAPE;
        }

        PrintDialog printDialog = new PrintDialog(parentShell);
        printDialog.setPrinterData(printerData);

        // The print dialog returns new printer data, or null when the user cancels.
        printerData = printDialog.open();
        if (printerData == null)
            return;

        GanttPrintClient client = new GanttPrintClient(
                GanttMessages.PrintGanttChart_jobName, parentShell, printerData,
                settings, ganttViewer);

        // The client is disposed even when printing throws.
        try {
            client.print();
        } finally {
            client.dispose();
        }
    }

}
