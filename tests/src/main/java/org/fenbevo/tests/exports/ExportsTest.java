/*
 * Drives the export wizards from the workbench's export wizard registry against a small map built
 * before each test, then reads the written files back with DOM, zip and Apache POI. Each export
 * opens a non-blocking WizardDialog through openWizard, jumps to a named file page, types the
 * target path into its first text field and calls performFinish. export wraps that call in
 * Widgets.whenOpen, so any MessageDialog raised on the way is cancelled and its title kept in
 * asked. The dialog field is shared with closeEditors, which closes the last wizard after every
 * test.
 */
package org.fenbevo.tests.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The export wizards as File > Export of the start creates them from their registrations, run from
 * their file page, behind their licence page.
 */
public class ExportsTest {

    /**
     * Page name passed to IWizard.getPage; the MindManager export, extension-question and
     * missing-folder tests all reach their file page through it.
     */
    private static final String MINDMANAGER_PAGE = "org.fenbevo.ui.export.mindmanagerExportPage";

    private File folder;

    /**
     * Set by every openWizard call, so a test must close one wizard before opening the next;
     * closeEditors closes it again after a test that stopped midway.
     */
    private WizardDialog dialog;

    /** The title of the question asked on the way, if one was. */
    private String asked;

    /**
     * Builds central Plan with attached Goals (two-line notes, child Growth) and Risks, plus the
     * detached Ideas; every expected outline, paragraph list and slide list below is derived from
     * exactly this tree.
     */
    @BeforeEach
    public void openMap() throws Exception {
        MindMapEditor editor = Workbench.openNewEditor();
        ITopic central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        central.setTitleText("Plan");
        ITopic goals = Workbench.addChild(central, "Goals");
        // The newline splits the notes into two Word paragraphs, "null:Line one" and "null:Line
        // two".
        goals.getNotes().setPlainText("Line one\nLine two");
        Workbench.addChild(goals, "Growth");
        Workbench.addChild(central, "Risks");
        ITopic ideas = editor.getWorkbook().createTopic();
        ideas.setTitleText("Ideas");
        // DETACHED makes Ideas a floating topic: it appears in braces in the MindManager outline
        // and on no Word paragraph or slide.
        central.add(ideas, ITopic.DETACHED);
        folder = Files.createTempDirectory("exports").toFile();
    }

    @AfterEach
    public void closeEditors() {
        if (dialog != null)
            dialog.close();
        Workbench.closeOpenedEditors();
    }

    /**
     * Creates the wizard as File > Export does with nothing selected; setBlockOnOpen(false) makes
     * open return at once, so the test keeps running on the UI thread while the dialog shows its
     * first page.
     */
    private IWizard openWizard(String wizardId) throws Exception {
        IWorkbenchWizard wizard = PlatformUI.getWorkbench().getExportWizardRegistry()
                .findWizard(wizardId).createWizard();
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        dialog = new WizardDialog(Workbench.window().getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return wizard;
    }

    /** Shows the file page behind the licence page and types the target into it. */
    private IWizardPage showFilePage(IWizard wizard, String pageName, File target) {
        IWizardPage page = wizard.getPage(pageName);
        dialog.showPage(page);
        // The first Text in tree order is taken as the path field, so the page's layout order
        // matters here.
        Workbench.find(page.getControl(), Text.class).get(0).setText(target.getPath());
        return page;
    }

    /**
     * Exports to the target as Finish on the file page does; a question on the way is answered
     * Cancel and kept in asked.
     */
    private boolean export(String wizardId, String pageName, File target) throws Exception {
        IWizard wizard = openWizard(wizardId);
        showFilePage(wizard, pageName, target);
        // While performFinish runs, whenOpen polls every 50 ms for a visible MessageDialog, stores
        // its title and presses Cancel; finished is performFinish's result, false when that Cancel
        // stopped the export.
        boolean finished = Widgets.whenOpen(MessageDialog.class, shell -> {
            asked = shell.getText();
            Widgets.press(shell, IDialogConstants.CANCEL_LABEL);
        }, wizard::performFinish);
        // Closed before returning so a second export in the same test, as in the PowerPoint test,
        // starts from a fresh dialog.
        dialog.close();
        return finished;
    }

    @Test
    public void mindManagerExportWritesTheTopicTree() throws Exception {
        // The extension may be in any letter case.
        File target = new File(folder, "Plan.MMAP");
        assertTrue(export("org.fenbevo.ui.export.mindmanager", MINDMANAGER_PAGE, target));
        try (ZipFile zip = new ZipFile(target)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness DOM leaves getLocalName null, and both this check and
            // outline compare local names.
            factory.setNamespaceAware(true);
            Element map = factory.newDocumentBuilder()
                    .parse(zip.getInputStream(zip.getEntry("Document.xml"))).getDocumentElement();
            assertEquals("Map", map.getLocalName());
            // The map element's first child holds the central topic as its own first child;
            // traced, Goals gives "Goals[Growth]", Risks gives "Risks", and Plan adds
            // "[Goals[Growth]Risks]" then "{Ideas}".
            assertEquals("Plan[Goals[Growth]Risks]{Ideas}",
                    outline((Element) map.getFirstChild().getFirstChild()));
        }
    }

    /** The topic's text, then its sub topics in [] and its floating topics in {}. */
    private static String outline(Element topic) {
        // Every child node is cast to Element, so the XML must carry no whitespace or text nodes
        // between tags.
        String text = "";
        String groups = "";
        for (Node node = topic.getFirstChild(); node != null; node = node.getNextSibling()) {
            Element element = (Element) node;
            // A Text element supplies the title through its PlainText attribute; every other child
            // is a group of topics.
            if ("Text".equals(element.getLocalName())) {
                text = element.getAttribute("PlainText");
            } else {
                String children = "";
                for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
                    children += outline((Element) child);
                // Groups keep document order; a SubTopics group is wrapped in [], any other group
                // in {}, and an empty group still yields "[]" or "{}".
                groups += "SubTopics".equals(element.getLocalName()) ? "[" + children + "]"
                        : "{" + children + "}";
            }
        }
        return text + groups;
    }

    @Test
    public void exportAsksBeforeWritingUnderTheExtensionOfAnotherFormat() throws Exception {
        File target = new File(folder, "Plan.txt");
        // A .txt target raises a question; Cancel makes performFinish return false, sets asked and
        // leaves no file behind.
        assertFalse(export("org.fenbevo.ui.export.mindmanager", MINDMANAGER_PAGE, target));
        assertNotNull(asked);
        assertFalse(target.exists());
    }

    @Test
    public void exportIntoAMissingFolderFailsWithTheErrorOnThePage() throws Exception {
        File target = new File(folder, "missing/Plan.mmap");
        IWizard wizard = openWizard("org.fenbevo.ui.export.mindmanager");
        IWizardPage page = showFilePage(wizard, MINDMANAGER_PAGE, target);
        // Called directly, without whenOpen: the failure is expected on the page's error message,
        // with no file created.
        assertFalse(wizard.performFinish());
        assertNotNull(page.getErrorMessage());
        assertFalse(target.exists());
    }

    @Test
    public void wordExportWritesTheTopicsAsTitleAndHeadingsWithTheirNotes() throws Exception {
        File target = new File(folder, "Plan.docx");
        assertTrue(export("org.fenbevo.ui.export.word2007",
                "org.fenbevo.ui.export.word2007ExportPage", target));
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(target))) {
            List<String> paragraphs = new ArrayList<String>();
            for (XWPFParagraph paragraph : document.getParagraphs())
                paragraphs.add(paragraph.getStyle() + ":" + paragraph.getText());
            assertEquals(List.of("Title:Plan", "Heading1:Goals", "null:Line one",
                    "null:Line two", "Heading2:Growth", "Heading1:Risks"), paragraphs);
            // Checks that Heading2 is defined in the document's styles part and not only named by
            // a paragraph.
            assertTrue(document.getStyles().styleExist("Heading2"));
        }
    }

    @Test
    public void powerPointExportsWriteATitleSlideAndASlidePerMainTopic() throws Exception {
        File ppt = new File(folder, "Plan.ppt");
        File pptx = new File(folder, "Plan.pptx");
        assertTrue(export("org.fenbevo.ui.export.ppt", "org.fenbevo.ui.export.pptExportPage", ppt));
        assertTrue(export("org.fenbevo.ui.export.ppt2007",
                "org.fenbevo.ui.export.ppt2007ExportPage", pptx));
        // A title slide with the central topic, then one slide per main topic listing its title
        // and its sub topics; the floating Ideas gets no slide.
        List<String> expected = List.of("Plan", "Goals|Growth", "Risks");
        try (SlideShow<?, ?> show = new HSLFSlideShow(new FileInputStream(ppt))) {
            assertEquals(expected, texts(show));
        }
        try (SlideShow<?, ?> show = new XMLSlideShow(new FileInputStream(pptx))) {
            assertEquals(expected, texts(show));
        }
    }

    /**
     * Joins the text of each TextShape on a slide in shape order with "|", e.g. title "Goals" and
     * body "Growth" give "Goals|Growth"; a slide without text shapes gives "".
     */
    private static List<String> texts(SlideShow<?, ?> show) {
        List<String> slides = new ArrayList<String>();
        for (Slide<?, ?> slide : show.getSlides()) {
            List<String> texts = new ArrayList<String>();
            for (Shape<?, ?> shape : slide.getShapes()) {
                if (shape instanceof TextShape)
                    texts.add(((TextShape<?, ?>) shape).getText());
            }
            slides.add(String.join("|", texts));
        }
        return slides;
    }

    @Test
    public void checkPageStopsTheWizardOnlyForAFormatThatCannotBeWritten() throws Exception {
        openWizard("org.fenbevo.ui.export.word");
        // The page after the wizard's first page is its format check page.
        final IWizardPage docCheck = dialog.getCurrentPage().getNextPage();
        dialog.showPage(docCheck);
        // A description appears once the check for the .doc format has finished; the page then
        // stays incomplete and current, so the wizard cannot move on.
        assertTrue(Widgets.waitUntil(() -> docCheck.getDescription() != null));
        assertFalse(docCheck.isPageComplete());
        assertSame(docCheck, dialog.getCurrentPage());
        dialog.close();

        openWizard("org.fenbevo.ui.export.word2007");
        final IWizardPage docxCheck = dialog.getCurrentPage().getNextPage();
        dialog.showPage(docxCheck);
        // For .docx the check page moves on by itself, landing on the file page; this dialog is
        // left for closeEditors to close.
        assertTrue(Widgets.waitUntil(() -> dialog.getCurrentPage() != docxCheck));
        assertEquals("org.fenbevo.ui.export.word2007ExportPage", dialog.getCurrentPage().getName());
    }

}
