package org.fenbevo.ui.internal.exports.msoffice;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.INotes;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.ui.wizards.IExportPart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

/**
 * Writes the topics to a Word document: the central topic as the title, the topics of the first
 * four levels below it as headings 1 to 4 and deeper ones as normal paragraphs, each followed by
 * its notes, one paragraph a line.
 */
public class WordExporter extends MSExporter {

    /**
     * The paragraph style of each topic level, from the central topic down.
     */
    private static final String[] STYLES = { "Title", "Heading1", //$NON-NLS-1$ //$NON-NLS-2$
            "Heading2", "Heading3", "Heading4" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final int[] FONT_SIZES = { 28, 16, 14, 13, 12 };

    private XWPFDocument document;

    public WordExporter(ISheet sheet, ITopic centralTopic, String targetPath,
            int version) {
        super(sheet, centralTopic, targetPath, version);
    }

    /**
     * Only Word 2007 documents (version 2, .docx) can be written: the library can change Word
     * 97-2003 documents but not create them.
     */
    public static boolean isVersionAvailable(int version) {
        return version == 2;
    }

    public void start(Display display, Shell shell) {
        document = new XWPFDocument();
        XWPFStyles styles = document.createStyles();
        for (int level = 0; level < STYLES.length; level++) {
            CTStyle style = CTStyle.Factory.newInstance();
            style.setStyleId(STYLES[level]);
            style.setType(STStyleType.PARAGRAPH);
            style.addNewName().setVal(STYLES[level]);
            // The title has no outline level; heading n has level n - 1.
            if (level > 0)
                style.addNewPPr().addNewOutlineLvl()
                        .setVal(BigInteger.valueOf(level - 1));
            CTRPr runProperties = style.addNewRPr();
            runProperties.addNewB();
            runProperties.addNewSz()
                    .setVal(BigInteger.valueOf(FONT_SIZES[level] * 2));
            styles.addStyle(new XWPFStyle(style));
        }
    }

    protected void write(IProgressMonitor monitor, IExportPart part) {
        ITopic topic = ((TopicPart) part).getTopic();
        int level = ((TopicPart) part).getLevel();
        addParagraph(topic.getTitleText(),
                level < STYLES.length ? STYLES[level] : null);
        INotes notes = topic.getNotes();
        if (!notes.isEmpty()) {
            for (String line : notes.getPlainText().split("\r?\n")) //$NON-NLS-1$
                addParagraph(line, null);
        }
    }

    private void addParagraph(String text, String style) {
        XWPFParagraph paragraph = document.createParagraph();
        if (style != null)
            paragraph.setStyle(style);
        paragraph.createRun().setText(text);
    }

    protected void save(OutputStream out) throws IOException {
        document.write(out);
        document.close();
    }

}
