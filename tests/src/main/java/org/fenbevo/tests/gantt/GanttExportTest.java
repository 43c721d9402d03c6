/*
 * Runs the Gantt view's export and print paths: image and MPX project export through their
 * wizards, PDF export, printing and the print setup preview. The wizard tests run a command
 * through the handler service while Widgets.whenOpen scripts the dialog it opens.
 * behindLicencePage checks that the wizard starts on the licence page with Finish off, then shows
 * the named page, and export fills in the target path and calls performFinish. The PDF, image and
 * print classes are called directly with settings built by pageSettings. Each test gets a fresh
 * chart and a temporary folder, both removed in closeChart.
 */
package org.fenbevo.tests.gantt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.fenbevo.verify.ui.VerifyWizardPage20141031;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpx.MPXReader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.gantt.export.ExportConstants;
import org.fenbevo.ui.gantt.export.ExportToImageWizard;
import org.fenbevo.ui.gantt.export.GanttImageCreator;
import org.fenbevo.ui.gantt.export.GanttPrintClient;
import org.fenbevo.ui.gantt.export.PrintGanttSetupDialog;
import org.fenbevo.ui.gantt.exports.vector.GanttPdfExporter;
import org.fenbevo.ui.internal.aspose.exports.project.ProjectExportWizard;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class GanttExportTest {

    /**
     * Command of the image export; IMAGE_PAGE names its file page.
     */
    private static final String IMAGE = "org.fenbevo.ui.gantt.command.exportToImage";

    private static final String IMAGE_PAGE = "imageExportPage";

    /**
     * Command of the project export; PROJECT_PAGE names its file page.
     */
    private static final String PROJECT = "org.fenbevo.ui.gantt.command.exportToProject";

    private static final String PROJECT_PAGE = "projectExportPage";

    private GanttCharts chart;

    private File folder;

    @BeforeEach
    public void openChart() throws Exception {
        chart = new GanttCharts();
        chart.showView();
        // Each test writes into a fresh temporary folder, emptied and removed after it.
        folder = Files.createTempDirectory("gantt").toFile();
    }

    @AfterEach
    public void closeChart() {
        chart.close();
        // File.delete on a folder only succeeds once it is empty, so its files go first.
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();
    }

    /**
     * Runs the command with the Gantt view active; its wizard opens on the licence page, with
     * Finish disabled. The script runs on the page of the name behind it.
     */
    private void behindLicencePage(String commandId, String pageName,
            Consumer<IWizardPage> script) throws Exception {
        // Activating the Gantt view first makes it the part that the command runs against.
        Workbench.page().activate(chart.view);
        Widgets.whenOpen(WizardDialog.class, shell -> {
            // A JFace window stores itself as its shell's data, which is how the dialog is reached
            // from the shell.
            WizardDialog dialog = (WizardDialog) shell.getData();
            assertTrue(dialog.getCurrentPage() instanceof VerifyWizardPage20141031);
            assertFalse(Widgets.button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
            // The named page is fetched from the wizard and shown directly, past the licence page;
            // Finish is checked to be off before this.
            IWizardPage page = dialog.getCurrentPage().getWizard().getPage(pageName);
            dialog.showPage(page);
            script.accept(page);
        }, () -> Workbench.window().getService(IHandlerService.class).executeCommand(commandId,
                null));
        GanttCharts.settle();
    }

    /**
     * Exports behind the licence page of the command's wizard to the target, as Finish on the
     * file page does; a question on the way is answered No. Whether the wizard finished.
     */
    private boolean export(String commandId, String pageName, File target) throws Exception {
        // A one-element array, so the nested lambda can pass the wizard's result back out.
        final boolean[] finished = { false };
        behindLicencePage(commandId, pageName, page -> {
            // The first Text on the page is taken to be the target path field.
            Workbench.find(page.getControl(), Text.class).get(0).setText(target.getPath());
            try {
                // performFinish runs while whenOpen watches for a MessageDialog. Any question,
                // such as whether to replace a file, is answered No, and performFinish's boolean
                // becomes the result.
                finished[0] = Widgets.whenOpen(MessageDialog.class,
                        question -> Widgets.press(question, IDialogConstants.NO_LABEL),
                        page.getWizard()::performFinish);
            } catch (Exception e) {
                // Checked exceptions can't leave the Consumer, so they are rethrown as an
                // AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        });
        return finished[0];
    }

    /** The chart from the first task's start to the last task's end, on one landscape page. */
    private IDialogSettings pageSettings() {
        IDialogSettings settings = new DialogSettings("test"); //$NON-NLS-1$
        // The range spans nine days: Design starts on the first, and Build ends two days after its
        // start, on the ninth day after the first.
        settings.put("startTime", GanttCharts.day("2026-3-2").date.getTimeInMillis());
        settings.put("endTime", GanttCharts.day("2026-3-11").date.getTimeInMillis());
        settings.put("PageSize", "A4");
        settings.put("Orientation", "Landscape");
        settings.put("orientation", 2);
        return settings;
    }

    @Test
    public void chartIsExportedAsImageAndMicrosoftProjectFileBehindTheLicencePages()
            throws Exception {
        File image = new File(folder, "chart.png");
        assertTrue(export(IMAGE, IMAGE_PAGE, image));
        ImageData data = new ImageData(image.getPath());
        // The task columns up to the column border nearest the tree's visible end, and the 9 days
        // of tasks with 100 pixels more (25 pixels a day).
        RangeModel columns = chart.viewer.getTaskTreeHeaderViewer().getViewport()
                .getHorizontalRangeModel();
        // Example: if the tree's visible end rounds to a column border at 300, the image is 300 +
        // 9 * 25 + 100 = 625 pixels wide.
        assertEquals(ExportConstants.round(columns.getValue() + columns.getExtent(),
                chart.viewer.getWidthsSupport()) + 9 * 25 + 100, data.width);

        ICommandStack stack = chart.editor.getCommandStack();
        // Progress with its matching percentage marker, two assignees and a finish-to-start link
        // are added on the editor's stack before the project export, so the file has them to
        // carry.
        TaskInfoUtils.changeProgress(chart.design, stack, 50,
                TaskInfoUtils.findPercentageMarker(50, true));
        TaskInfoUtils.changeAssigned(chart.design, stack, "Ann, Bob");
        TaskInfoUtils.addDependency(chart.build, chart.design, "FS", stack);
        File file = new File(folder, "chart.mpx");
        assertTrue(export(PROJECT, PROJECT_PAGE, file));
        Map<String, Task> tasks = new HashMap<String, Task>();
        // Tasks are indexed by name; the names in this map are distinct, so no entry is replaced.
        for (Task task : new MPXReader().read(file).getTasks())
            tasks.put(task.getName(), task);
        Task design = tasks.get("Design");
        assertEquals(LocalDateTime.of(2026, 3, 2, 0, 0), design.getStart());
        // Design lasts three days from midnight on its start, so the finish is midnight three days
        // later.
        assertEquals(LocalDateTime.of(2026, 3, 5, 0, 0), design.getFinish());
        assertEquals(50, design.getPercentageComplete().intValue());
        // The assignee string is split at the comma into one resource per name, in the same order.
        assertEquals(List.of("Ann", "Bob"), design.getResourceAssignments().stream()
                .map(assignment -> assignment.getResource().getName()).toList());
        Relation predecessor = tasks.get("Build").getPredecessors().get(0);
        // The relation on Build points at the same Task object that was read for Design.
        assertEquals(design, predecessor.getTargetTask());
        assertEquals(RelationType.FINISH_START, predecessor.getType());
        // A topic without a task marker has no progress: none is written.
        assertNull(tasks.get("Notes").getPercentageComplete());
    }

    @Test
    public void exportsAskBeforeReplacingAFile() throws Exception {
        File existing = new File(folder, "existing");
        Files.writeString(existing.toPath(), "kept");
        // Both exports target a file that already exists. export answers the replace question No,
        // so neither wizard finishes and the file keeps its contents.
        assertFalse(export(IMAGE, IMAGE_PAGE, existing));
        assertFalse(export(PROJECT, PROJECT_PAGE, existing));
        assertEquals("kept", Files.readString(existing.toPath()));
    }

    @Test
    public void imageExportCannotFinishWhileTheStartIsAfterTheEnd() throws Exception {
        behindLicencePage(IMAGE, IMAGE_PAGE, page -> {
            Button between = Widgets.button(page.getControl(), "Tasks between");
            // setSelection sends no event, so both radio buttons are set by hand and a Selection
            // event is then sent on "Tasks between".
            between.setSelection(true);
            Widgets.button(page.getControl(), "All tasks").setSelection(false);
            Widgets.select(between);
            assertTrue(page.isPageComplete());
            // A start after the end, picked in the start picker's calendar.
            CLabel start = Workbench.find(page.getControl(), CLabel.class).get(0);
            // A MouseDown on the first CLabel, the start picker, opens a calendar in a shell of
            // its own; the first DateTime in any shell is taken to be it.
            start.notifyListeners(SWT.MouseDown, new Event());
            DateTime calendar = Widgets.findInShells(DateTime.class, c -> true);
            calendar.setDate(2026, Calendar.MARCH, 20);
            // OK commits the picked date; the page then shows the error and reports itself
            // incomplete.
            Widgets.press(calendar.getShell(), IDialogConstants.OK_LABEL);
            assertEquals("The start date must not be after the end date.",
                    page.getErrorMessage());
            assertFalse(page.isPageComplete());
        });
    }

    @Test
    public void withNoMapTheExportWizardsOfferNoFileAndCannotFinish() {
        // What the handlers hand the wizards with no map open: no viewer, no map to take.
        for (IWizard wizard : new IWizard[] { new ExportToImageWizard(null),
                new ProjectExportWizard() }) {
            WizardDialog dialog = new WizardDialog(Workbench.window().getShell(), wizard);
            // A non-blocking open lets the test inspect the page and then close it in the finally
            // block.
            dialog.setBlockOnOpen(false);
            dialog.open();
            try {
                // No Text on the first page means no file field is offered.
                assertTrue(Workbench.find(dialog.getCurrentPage().getControl(), Text.class)
                        .isEmpty());
                assertFalse(wizard.canFinish());
            } finally {
                dialog.close();
            }
        }
    }

    @Test
    public void pdfExportIsBehindTheLicencePageAndWritesOnePagePerGridCell() throws Exception {
        // Starts true, so the assertion below only passes if the wizard opened and its Finish
        // button was seen disabled.
        final boolean[] finishEnabled = { true };
        Workbench.page().activate(chart.view);
        Widgets.whenOpen(WizardDialog.class, shell -> {
            finishEnabled[0] = Widgets.button(shell, IDialogConstants.FINISH_LABEL).isEnabled();
        }, () -> Workbench.window().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.gantt.command.exportToPdf", null));
        assertFalse(finishEnabled[0]);

        File pdf = new File(folder, "chart.pdf");
        IDialogSettings settings = pageSettings();
        settings.put("widthPages", 2);
        settings.put("aspectRatioLocked", true);
        // The exporter is called directly, without the wizard; widthPages of 2 splits the chart
        // across two pages, which the count below checks.
        new GanttPdfExporter(chart.viewer, pdf.getPath(), settings, Display.getCurrent()).export();
        // ISO-8859-1 maps each byte to one char, so the binary PDF reads without decode errors and
        // its ASCII keywords stay intact.
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF"));
        // The word boundary keeps "/Type /Pages", the page tree node, from matching; split yields
        // one more piece than there are matches, hence the minus one.
        assertEquals(2, text.split("/Type /Page\\b").length - 1);

        String pathInMissingFolder = new File(new File(folder, "missing"), "chart.pdf").getPath();
        // Opening a file in a folder that does not exist fails, and the exporter surfaces that
        // FileNotFoundException as the cause of a RuntimeException.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> new GanttPdfExporter(
                chart.viewer, pathInMissingFolder, settings, Display.getCurrent()).export());
        assertTrue(failure.getCause() instanceof FileNotFoundException);
    }

    @Test
    public void printIsLicenceGatedAndPrintsThePagesOfTheSetup() throws Exception {
        // The shell count before the print command must be the same after it, so no print dialog
        // stays open.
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
            // A grid 3 pages wide and 1 high yields three single images; dispose runs even when an
            // assertion fails.
            assertTrue(pages.checkImage());
            assertEquals(3, pages.getSingleImages().length);
        } finally {
            pages.dispose();
        }

        PrinterData toFile = null;
        for (PrinterData printer : Printer.getPrinterList()) {
            // The test needs a printer of this name; if several match, the last one wins.
            if ("Print to File".equals(printer.name))
                toFile = printer;
        }
        File printed = new File(folder, "printed.pdf");
        // With printToFile and a file name the job goes to that file rather than to a device, in
        // landscape like the settings.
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

    @Test
    public void printSetupDrawsThePreviewOfAMarginWhenTheBorderIsToggledWhileItWaits()
            throws Exception {
        // The last preview job scheduled, and the result of each job done.
        AtomicReference<Job> last = new AtomicReference<Job>();
        Map<Job, IStatus> results = new ConcurrentHashMap<Job, IStatus>();
        JobChangeAdapter listener = new JobChangeAdapter() {
            public void scheduled(IJobChangeEvent event) {
                // Only the preview job is tracked by name, while done records the result of every
                // job, keyed by the job.
                if (GanttMessages.PrintGantt_Preview_jobName.equals(event.getJob().getName()))
                    last.set(event.getJob());
            }

            public void done(IJobChangeEvent event) {
                results.put(event.getJob(), event.getResult());
            }
        };
        // The listener is added before the dialog opens, so the first preview's scheduling is
        // seen; it is removed in the finally block.
        Job.getJobManager().addJobChangeListener(listener);
        PrintGanttSetupDialog dialog = new PrintGanttSetupDialog(Workbench.window().getShell(),
                chart.viewer);
        dialog.setBlockOnOpen(false);
        try {
            dialog.open();
            // Waits for the first preview to finish before anything is changed.
            assertTrue(Widgets.waitUntil(() -> results.containsKey(last.get())));
            // The margin spinner is the one with two decimal digits, so adding 25 raises the shown
            // value by 0.25.
            Spinner margin = Widgets.find(dialog.getShell(), Spinner.class,
                    spinner -> spinner.getDigits() == 2).get(0);
            margin.setSelection(margin.getSelection() + 25);
            // A Modify event is sent after the value is set, so the dialog reacts to the new
            // margin.
            margin.notifyListeners(SWT.Modify, new Event());
            Button border = Widgets.button(dialog.getShell(), "Border");
            // The border is toggled while the margin's preview job may still be running, which
            // schedules another; last then points at the newest job, and it must end OK.
            border.setSelection(!border.getSelection());
            Widgets.select(border);
            assertTrue(Widgets.waitUntil(() -> results.containsKey(last.get())));
            assertEquals(IStatus.OK, results.get(last.get()).getSeverity());
        } finally {
            // The dialog is closed and the listener removed even when a wait or assertion fails.
            dialog.close();
            Job.getJobManager().removeJobChangeListener(listener);
        }
    }

}
