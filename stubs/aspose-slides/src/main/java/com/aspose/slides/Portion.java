// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

/**
 * A run of text with one font height, in points.
 */
public class Portion {

    final String text;

    private short fontHeight;

    Portion(String text, short fontHeight) {
        this.text = text;
        this.fontHeight = fontHeight;
    }

    public short getFontHeight() {
        return fontHeight;
    }

    public void setFontHeight(short fontHeight) {
        this.fontHeight = fontHeight;
    }

}
