/*
 * Tests exporting presentation stories to PowerPoint files through the story export wizard and its
 * exporter. Setup opens a workbook whose root holds A and B, lists its stories, creates a story,
 * and adds two slides made from A and B as one command on the editor's stack. openWizard opens the
 * wizard without blocking and points it at a fresh temporary file. export then runs the exporter
 * obtained through behindGate in the dialog's forked thread and returns the path the wizard
 * settled on. The written files are read back with Apache POI: HSLFSlideShow for .ppt and
 * XMLSlideShow for .pptx.
 */
package org.fenbevo.tests.presentation;

import static org.fenbevo.tests.styleeditor.StyleFixtures.behindGate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.PictureShape;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.presentation.PresentationMessages;
import org.fenbevo.ui.internal.presentation.slide.AddSlideCommand;
import org.fenbevo.ui.internal.presentation.slide.PPTExportWizard;
import org.fenbevo.ui.internal.presentation.slide.PPTExporter;
import org.fenbevo.ui.internal.presentation.slide.PresentationStory;
import org.fenbevo.ui.internal.presentation.slide.PresentationStoryManager;
import org.fenbevo.ui.wizards.IExporter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class StoryExportTest {

    private IWorkbook workbook;

    private MindMapEditor editor;

    private PresentationStory story;

    private ITopic a;

    private PPTExportWizard wizard;

    private WizardDialog dialog;

    @BeforeEach
    public void makeStory() throws Exception {
        workbook = WorkbookFiles.newWorkbook();
        ITopic central = workbook.getSheets().get(0).getRootTopic();
        a = Workbench.addChild(central, "A"); //$NON-NLS-1$
        ITopic b = Workbench.addChild(central, "B"); //$NON-NLS-1$
        editor = StoryTest.open(workbook);
        PresentationStoryManager.instance.getStories(workbook);
        story = PresentationStoryManager.instance.createStory(workbook);
        // Both slides are added in one AddSlideCommand, so the story starts each test with exactly
        // two slides.
        editor.getCommandStack().execute(new AddSlideCommand(story,
                story.createSlides(new StructuredSelection(new Object[] { a, b }))));
    }

    @AfterEach
    public void closeEditor() {
        // Closes the wizard dialog only if the test opened one.
        if (dialog != null)
            dialog.close();
        Workbench.closeOpenedEditors();
    }

    /** Opens the story's export wizard as the cover's Export does; its file name is a new one. */
    private Control openWizard() throws Exception {
        // The wizard is built for this workbook and story id and initialised with a null
        // selection.
        wizard = new PPTExportWizard(workbook, story.getId());
        wizard.init(PlatformUI.getWorkbench(), null);
        dialog = new WizardDialog(editor.getSite().getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Control page = (Control) wizard.getPage("org.fenbevo.ui.story.export.pptExportPage") //$NON-NLS-1$
                .getControl();
        // createTempFile makes a uniquely named, empty file whose path is typed into the page's
        // first Text as the target.
        Workbench.find(page, Text.class).get(0).setText(File.createTempFile("story", ".ppt") //$NON-NLS-1$ //$NON-NLS-2$
                .getPath());
        return page;
    }

    /**
     * Runs the exporter that Finish makes behind the licence page, in the wizard's forked thread
     * as Finish does; returns the file written.
     */
    private File export() throws Exception {
        Shell shell = editor.getSite().getShell();
        // With fork true and cancelable false, the runnable runs off the UI thread and cannot be
        // cancelled. Checked exceptions are wrapped in InvocationTargetException, the one checked
        // type the runnable may throw, and run passes it on to export's caller.
        dialog.run(true, false, monitor -> {
            try {
                IExporter exporter = (IExporter) behindGate(wizard, "createExporter"); //$NON-NLS-1$
                // The exporter is started with the display and shell, exports with the dialog's
                // monitor and is then ended, in that order.
                exporter.start(shell.getDisplay(), shell);
                exporter.export(monitor);
                exporter.end();
            } catch (Exception e) {
                throw new InvocationTargetException(e);
            }
        });
        // The path is read back from the wizard because it can differ from the typed one; the
        // .pptx test gets a .pptx name this way.
        return new File(wizard.getTargetPath());
    }

    private static void assertStorySlides(SlideShow<?, ?> show) {
        // Three slides: a title slide whose first shape holds the story name "Story 1", then one
        // picture slide each for A and B.
        assertEquals(3, show.getSlides().size());
        Shape<?, ?> title = show.getSlides().get(0).getShapes().get(0);
        assertEquals("Story 1", ((TextShape<?, ?>) title).getText()); //$NON-NLS-1$
        for (int i = 1; i < 3; i++)
            assertInstanceOf(PictureShape.class, show.getSlides().get(i).getShapes().get(0));
    }

    @Test
    public void theWizardExportsTheCurrentStoryOrEveryStory() throws Exception {
        // A second story with a single slide made from A, so the two export choices give different
        // slide counts.
        PresentationStory other = PresentationStoryManager.instance.createStory(workbook);
        editor.getCommandStack().execute(new AddSlideCommand(other,
                other.createSlides(new StructuredSelection(a))));
        Control page = openWizard();
        // With the current-story choice, only the first story is written, giving three slides.
        Widgets.select(Widgets.button(page, PresentationMessages.PptExportPage_currentStoryRadio_text));
        try (InputStream in = new FileInputStream(export())) {
            assertStorySlides(new HSLFSlideShow(in));
        }
        // With the all-stories choice, both stories are written: three slides for the first plus a
        // title and one picture for the other, which makes five.
        Widgets.select(Widgets.button(page, PresentationMessages.PptExportPage_allStoriesRadio_text));
        try (InputStream in = new FileInputStream(export())) {
            assertEquals(5, new HSLFSlideShow(in).getSlides().size());
        }
    }

    @Test
    public void thePptxFilterOfTheFileDialogWritesPowerPoint2007() throws Exception {
        openWizard();
        // the Browse button's file dialog with its .pptx filter chosen
        FileDialog files = new FileDialog(editor.getSite().getShell(), SWT.SAVE);
        // Fills the file dialog's filters as the Browse button would; the two lists passed in are
        // new and empty.
        behindGate(wizard.getPage("org.fenbevo.ui.story.export.pptExportPage"), //$NON-NLS-1$
                "setDialogFilters", files, new ArrayList<String>(), new ArrayList<String>()); //$NON-NLS-1$
        // Choosing filter index 1, the .pptx filter, gives a .pptx file that reads as
        // XMLSlideShow.
        files.setFilterIndex(1);
        File file = export();
        assertTrue(file.getName().endsWith(".pptx")); //$NON-NLS-1$
        try (InputStream in = new FileInputStream(file)) {
            assertStorySlides(new XMLSlideShow(in));
        }
    }

    @Test
    public void aFileDialogClosedWithoutChoiceWritesPowerPoint97() throws Exception {
        openWizard();
        // the Browse button's file dialog, cancelled: no filter chosen
        FileDialog files = new FileDialog(editor.getSite().getShell(), SWT.SAVE);
        behindGate(wizard.getPage("org.fenbevo.ui.story.export.pptExportPage"), //$NON-NLS-1$
                "setDialogFilters", files, new ArrayList<String>(), new ArrayList<String>()); //$NON-NLS-1$
        // With no filter index set, the export writes the 97-2003 format, which reads back as
        // HSLFSlideShow.
        try (InputStream in = new FileInputStream(export())) {
            assertStorySlides(new HSLFSlideShow(in));
        }
    }

    @Test
    public void aStoryWithoutSlidesGivesNothingToExport() {
        // An exporter over one new, empty story with the 97-2003 format; after init it cannot
        // start because the story has no slides.
        PPTExporter exporter = new PPTExporter(List.of(PresentationStoryManager.instance
                .createStory(workbook)), "none.ppt", PPTExporter.PPT_97_2003, null); //$NON-NLS-1$
        exporter.init();
        assertFalse(exporter.canStart());
    }

}
