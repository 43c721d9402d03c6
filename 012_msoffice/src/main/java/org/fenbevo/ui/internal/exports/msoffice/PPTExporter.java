/*
 * Turns the parts that MSExporter appends depth-first into slides with Apache POI. start picks the
 * binary or the XML slide show by version. write handles one part at a time and chooses by level:
 * 0 makes a centered title slide, 1 opens a new slide and resets the body, and deeper levels add
 * bullet paragraphs to that slide's body box. The slide and body fields carry state between write
 * calls, so parts must arrive in tree order. save writes the show and closes it.
 */
package org.fenbevo.ui.internal.exports.msoffice;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextParagraph.TextAlign;
import org.apache.poi.sl.usermodel.TextRun;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.ui.wizards.IExportPart;

/**
 * Writes the topics to a presentation: a title slide with the central topic, then one slide for
 * each of its subtopics, titled with it and listing the topics below it as bullets, indented by
 * their level.
 */
public class PPTExporter extends MSExporter {

    /**
     * Anchors are x, y, width and height in points. All three share a 36-point left edge and a
     * 648-point width.
     */
    private static final Rectangle2D TITLE_SLIDE_ANCHOR = new Rectangle2D.Double(
            36, 200, 648, 120);

    private static final Rectangle2D TITLE_ANCHOR = new Rectangle2D.Double(36,
            24, 648, 72);

    private static final Rectangle2D BODY_ANCHOR = new Rectangle2D.Double(36,
            108, 648, 396);

    /**
     * Created by start; write and save both assume start has run first.
     */
    private SlideShow<?, ?> slideShow;

    /**
     * The slide of the current subtopic of the central topic, and its bullet list once it has one.
     */
    private Slide<?, ?> slide;

    /**
     * Stays null until the first topic of level 2 or deeper under the current slide. Each level-1
     * topic resets it, so each slide gets its own box.
     */
    private TextShape<?, ?> body;

    public PPTExporter(ISheet sheet, ITopic centralTopic, String targetPath,
            int version) {
        super(sheet, centralTopic, targetPath, version);
    }

    /**
     * Both PowerPoint 97-2003 (version 1, .ppt) and PowerPoint 2007 (version 2, .pptx)
     * presentations can be written.
     */
    public static boolean isVersionAvailable(int version) {
        return version == 1 || version == 2;
    }

    public void start(Display display, Shell shell) {
        // Any version other than 1 yields the XML format, so callers should check
        // isVersionAvailable first.
        slideShow = getVersion() == 1 ? new HSLFSlideShow()
                : new XMLSlideShow();
    }

    protected void write(IProgressMonitor monitor, IExportPart part)
            throws InvocationTargetException {
        String title = ((TopicPart) part).getTopic().getTitleText();
        int level = ((TopicPart) part).getLevel();
        try {
            if (level == 0) {
                TextShape<?, ?> box = slideShow.createSlide().createTextBox();
                box.setAnchor(TITLE_SLIDE_ANCHOR);
                // setText returns the run, so the 40-point size applies to the title text.
                box.setText(title).setFontSize(40.0);
                box.getTextParagraphs().get(0).setTextAlign(TextAlign.CENTER);
            } else if (level == 1) {
                // A level-2 or deeper part always follows its level-1 ancestor, so slide is set
                // before any body is needed.
                slide = slideShow.createSlide();
                TextShape<?, ?> box = slide.createTextBox();
                box.setAnchor(TITLE_ANCHOR);
                box.setText(title).setFontSize(32.0);
                body = null;
            } else {
                TextRun run;
                if (body == null) {
                    body = slide.createTextBox();
                    body.setAnchor(BODY_ANCHOR);
                    run = body.setText(title);
                } else {
                    // Passing true starts a new paragraph, so each topic becomes its own bullet.
                    run = body.appendText(title, true);
                }
                run.setFontSize(20.0);
                List<? extends TextParagraph<?, ?, ?>> paragraphs = body
                        .getTextParagraphs();
                // The last paragraph is the one just created for this topic.
                TextParagraph<?, ?, ?> paragraph = paragraphs
                        .get(paragraphs.size() - 1);
                // For example, a level-3 topic gets indent level 1 and a 54-point left margin,
                // while a level-2 topic gets 0 and 27.
                paragraph.setIndentLevel(level - 2);
                paragraph.setLeftMargin(27.0 * (level - 1));
                paragraph.setBulletStyle(Character.valueOf('\u2022'));
            }
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    protected void save(OutputStream out) throws IOException {
        // The slide show is closed once written. MSExporter.end closes the output stream itself.
        slideShow.write(out);
        slideShow.close();
    }

}
