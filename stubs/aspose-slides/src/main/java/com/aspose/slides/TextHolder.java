// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.sl.usermodel.TextBox;
import org.apache.poi.sl.usermodel.TextRun;

/**
 * A placeholder that holds text: paragraphs (one a line of the text given) of portions. When it
 * fits its shape to the text, its height follows the text's lines, estimated from the font heights
 * (a character half the font height wide, a line 1.2 times as high).
 */
public class TextHolder extends Placeholder {

    private final Slide slide;

    private final short fontHeight;

    private ParagraphCollection paragraphs = new ParagraphCollection();

    private final List<Link> links = new ArrayList<Link>();

    private boolean wrapText;

    private boolean fitShapeToText;

    TextHolder(Slide slide, int x, int y, int width, int height, int fontHeight) {
        super(x, y, width, height);
        this.slide = slide;
        this.fontHeight = (short) fontHeight;
    }

    public Slide getSlide() {
        return slide;
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < paragraphs.getCount(); i++) {
            if (i > 0)
                text.append('\r');
            for (Portion portion : paragraphs.get_Item(i).getPortions().items)
                text.append(portion.text);
        }
        return text.toString();
    }

    public void setText(String text) {
        paragraphs = new ParagraphCollection();
        for (String line : text.split("\r\n|\r|\n", -1)) //$NON-NLS-1$
            paragraphs.add(new Paragraph()).getPortions()
                    .add(new Portion(line, fontHeight));
        if (fitShapeToText)
            fitTextToShape();
    }

    public ParagraphCollection getParagraphs() {
        return paragraphs;
    }

    public LinkCollection getLinks() {
        return new LinkCollection();
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public void setFitShapeToText(boolean fitShapeToText) {
        this.fitShapeToText = fitShapeToText;
        if (fitShapeToText)
            fitTextToShape();
    }

    /**
     * Sets the height to that of the text's lines.
     */
    public void fitTextToShape() {
        double textHeight = 0;
        for (Paragraph para : paragraphs.items) {
            double lineWidth = 0;
            int lineHeight = 0;
            for (Portion portion : para.getPortions().items) {
                lineWidth += portion.text.length() * portion.getFontHeight() / 2.0;
                lineHeight = Math.max(lineHeight, portion.getFontHeight());
            }
            int lines = wrapText && width > 0
                    ? Math.max(1, (int) Math.ceil(lineWidth / width)) : 1;
            textHeight += lines * lineHeight * 1.2;
        }
        height = (int) Math.ceil(textHeight);
    }

    /**
     * Adds a hyperlink to the holder's text.
     */
    public class LinkCollection {

        public Link addLink() {
            Link link = new Link();
            links.add(link);
            return link;
        }

    }

    void write(TextBox<?, ?> box) {
        box.setAnchor(new Rectangle2D.Double(x, y, width, height));
        box.setWordWrap(wrapText);
        int index = 0;
        boolean newParagraph = false;
        for (Paragraph para : paragraphs.items) {
            for (Portion portion : para.getPortions().items) {
                // one run for each piece of the portion that one link (or none) covers
                int start = 0;
                do {
                    Link link = findLink(index + start);
                    int end = start + 1;
                    while (end < portion.text.length() && findLink(index + end) == link)
                        end++;
                    end = Math.min(end, portion.text.length());
                    TextRun run = box.appendText(portion.text.substring(start, end),
                            newParagraph);
                    run.setFontSize((double) portion.getFontHeight());
                    if (link != null && link.address != null)
                        run.createHyperlink().setAddress(link.address);
                    newParagraph = false;
                    start = end;
                } while (start < portion.text.length());
                index += portion.text.length();
            }
            newParagraph = true;
            index++;
        }
    }

    private Link findLink(int index) {
        for (Link link : links)
            if (link.covers(index))
                return link;
        return null;
    }

}
