package org.fenbevo.tests.gantt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.draw2d.RangeModel;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.gantt.export.ExportConstants;
import org.fenbevo.ui.gantt.export.GanttImageCreator;
import org.fenbevo.ui.gantt.export.GanttPrintClient;
import org.fenbevo.ui.gantt.exports.vector.GanttPdfExporter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class GanttExportTest {

    private GanttCharts chart;

    private File folder;

    @BeforeEach
    public void openChart() throws Exception {
        chart = new GanttCharts();
        chart.showView();
        folder = Files.createTempDirectory("gantt").toFile();
    }

    @AfterEach
    public void closeChart() {
        chart.close();
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();
    }

    /** Runs the command with the Gantt view active; its wizard gets the path and is finished. */
    private void exportThroughWizard(String commandId, final File target) throws Exception {
        Workbench.page().activate(chart.view);
        Widgets.whenOpen(WizardDialog.class, shell -> {
            Text path = Workbench.find(shell, Text.class).get(0);
            path.setText(target.getPath());
            GanttCharts.press(shell, IDialogConstants.FINISH_ID);
        }, () -> Workbench.window().getService(IHandlerService.class).executeCommand(commandId,
                null));
        GanttCharts.settle();
    }

    /** The chart from the first task's start to the last task's end, on one landscape page. */
    private IDialogSettings pageSettings() {
        IDialogSettings settings = new DialogSettings("test"); //$NON-NLS-1$
        settings.put("startTime", GanttCharts.day("2026-3-2").date.getTimeInMillis());
        settings.put("endTime", GanttCharts.day("2026-3-11").date.getTimeInMillis());
        settings.put("PageSize", "A4");
        settings.put("Orientation", "Landscape");
        settings.put("orientation", 2);
        return settings;
    }

    @Test
    public void chartIsExportedAsImageAndMicrosoftProjectFile() throws Exception {
        File image = new File(folder, "chart.png");
        exportThroughWizard("org.fenbevo.ui.gantt.command.exportToImage", image);
        ImageData data = new ImageData(image.getPath());
        // The task columns up to the column border nearest the tree's visible end, and the 9 days
        // of tasks with 100 pixels more (25 pixels a day).
        RangeModel columns = chart.viewer.getTaskTreeHeaderViewer().getViewport()
                .getHorizontalRangeModel();
        assertEquals(ExportConstants.round(columns.getValue() + columns.getExtent(),
                chart.viewer.getWidthsSupport()) + 9 * 25 + 100, data.width);

        File project = new File(folder, "chart.mpx");
        exportThroughWizard("org.fenbevo.ui.gantt.command.exportToProject", project);
        String mpx = Files.readString(project.toPath());
        assertTrue(mpx.contains("Design") && mpx.contains("Build") && mpx.contains("Notes"));
    }

    @Test
    public void pdfExportIsBehindTheLicencePageAndWritesOnePagePerGridCell() throws Exception {
        final boolean[] finishEnabled = { true };
        Workbench.page().activate(chart.view);
        Widgets.whenOpen(WizardDialog.class, shell -> {
            for (Button button : Workbench.find(shell, Button.class)) {
                if (Integer.valueOf(IDialogConstants.FINISH_ID).equals(button.getData()))
                    finishEnabled[0] = button.isEnabled();
            }
        }, () -> Workbench.window().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.gantt.command.exportToPdf", null));
        assertFalse(finishEnabled[0]);

        File pdf = new File(folder, "chart.pdf");
        IDialogSettings settings = pageSettings();
        settings.put("widthPages", 2);
        settings.put("aspectRatioLocked", true);
        new GanttPdfExporter(chart.viewer, pdf.getPath(), settings, Display.getCurrent()).export();
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF"));
        assertEquals(2, text.split("/Type /Page\\b").length - 1);
    }

    @Test
    public void printIsLicenceGatedAndPrintsThePagesOfTheSetup() throws Exception {
        int shells = Display.getCurrent().getShells().length;
        Workbench.page().activate(chart.view);
        Workbench.window().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.gantt.command.print", null);
        GanttCharts.settle();
        assertEquals(shells, Display.getCurrent().getShells().length);

        IDialogSettings settings = pageSettings();
        settings.put("heightPages", 1);
        settings.put("widthPages", 3);
        settings.put("aspectRatioLocked", true);
        GanttImageCreator pages = new GanttImageCreator(Display.getCurrent(), chart.viewer,
                settings);
        try {
            assertTrue(pages.checkImage());
            assertEquals(3, pages.getSingleImages().length);
        } finally {
            pages.dispose();
        }

        PrinterData toFile = null;
        for (PrinterData printer : Printer.getPrinterList()) {
            if ("Print to File".equals(printer.name))
                toFile = printer;
        }
        File printed = new File(folder, "printed.pdf");
        toFile.printToFile = true;
        toFile.fileName = printed.getPath();
        toFile.orientation = PrinterData.LANDSCAPE;
        GanttPrintClient client = new GanttPrintClient("Gantt Chart", Workbench.window()
                .getShell(), toFile, settings, chart.viewer);
        try {
            client.print();
        } finally {
            client.dispose();
        }
        // GTK writes the file from the event loop once the job is sent.
        for (int i = 0; i < 100 && printed.length() == 0; i++)
            GanttCharts.settle();
        assertTrue(printed.length() > 0);
    }

}
