// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

/**
 * A hyperlink on the characters from begin to end of a text holder's text.
 */
public class Link {

    private int begin;

    private int end;

    String address;

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setExternalHyperlink(String address) {
        this.address = address;
    }

    boolean covers(int index) {
        return begin <= index && index < end;
    }

}
