package org.fenbevo.tests.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.PictureShape;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.presentation.slide.AddSlideCommand;
import org.fenbevo.ui.internal.presentation.slide.PPTExportWizard;
import org.fenbevo.ui.internal.presentation.slide.PPTExporter;
import org.fenbevo.ui.internal.presentation.slide.PresentationStory;
import org.fenbevo.ui.internal.presentation.slide.PresentationStoryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fenbevo.verify.ui.VerifyWizardPage20141031;

public class StoryExportTest {

    private IWorkbook workbook;

    private MindMapEditor editor;

    private PresentationStory story;

    @BeforeEach
    public void makeStory() throws Exception {
        workbook = WorkbookFiles.newWorkbook();
        ITopic central = workbook.getSheets().get(0).getRootTopic();
        ITopic a = Workbench.addChild(central, "A"); //$NON-NLS-1$
        ITopic b = Workbench.addChild(central, "B"); //$NON-NLS-1$
        editor = StoryTest.open(workbook);
        PresentationStoryManager.instance.getStories(workbook);
        story = PresentationStoryManager.instance.createStory(workbook);
        editor.getCommandStack().execute(new AddSlideCommand(story,
                story.createSlides(new StructuredSelection(new Object[] { a, b }))));
    }

    @AfterEach
    public void closeEditor() {
        Workbench.closeOpenedEditors();
    }

    /** Exports the stories as the wizard does behind its licence page. */
    private File export(List<PresentationStory> stories, String name, int version)
            throws Exception {
        File file = File.createTempFile("story", name); //$NON-NLS-1$
        PPTExporter exporter = new PPTExporter(stories, file.getAbsolutePath(), version,
                editor.getSite().getShell().getDisplay());
        exporter.init();
        exporter.start(editor.getSite().getShell().getDisplay(), editor.getSite().getShell());
        exporter.export(new NullProgressMonitor());
        exporter.end();
        return file;
    }

    private static void assertStorySlides(SlideShow<?, ?> show) {
        assertEquals(3, show.getSlides().size());
        Shape<?, ?> title = show.getSlides().get(0).getShapes().get(0);
        assertEquals("Story 1", ((TextShape<?, ?>) title).getText()); //$NON-NLS-1$
        for (int i = 1; i < 3; i++)
            assertInstanceOf(PictureShape.class, show.getSlides().get(i).getShapes().get(0));
    }

    @Test
    public void storiesAreExportedToPowerPoint97WithATitleAndAPictureASlide() throws Exception {
        try (InputStream in = new FileInputStream(export(List.of(story), ".ppt", //$NON-NLS-1$
                PPTExporter.PPT_97_2003))) {
            assertStorySlides(new HSLFSlideShow(in));
        }
    }

    @Test
    public void thePptxChoiceWritesPowerPoint2007() throws Exception {
        try (InputStream in = new FileInputStream(export(List.of(story), ".pptx", //$NON-NLS-1$
                PPTExporter.PPT_2007))) {
            assertStorySlides(new XMLSlideShow(in));
        }
    }

    @Test
    public void aStoryWithoutSlidesGivesNothingToExport() {
        PPTExporter exporter = new PPTExporter(List.of(PresentationStoryManager.instance
                .createStory(workbook)), "none.ppt", PPTExporter.PPT_97_2003, null); //$NON-NLS-1$
        exporter.init();
        assertFalse(exporter.canStart());
    }

    @Test
    public void exportWizardStartsBehindItsLicencePage() {
        PPTExportWizard wizard = new PPTExportWizard(workbook, story.getId());
        wizard.init(PlatformUI.getWorkbench(), null);
        wizard.addPages();
        IWizardPage first = wizard.getPages()[0];
        assertInstanceOf(VerifyWizardPage20141031.class, first);
        assertFalse(first.isPageComplete());
        assertFalse(wizard.canFinish());
    }

}
