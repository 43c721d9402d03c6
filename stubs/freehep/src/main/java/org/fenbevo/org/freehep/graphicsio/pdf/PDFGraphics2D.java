// Stand-in for the relocated freehep class of this name: hands on to the served freehep 2.4 one,
// with the three setters the relocated copy has, made from freehep's own properties.
package org.fenbevo.org.freehep.graphicsio.pdf;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.OutputStream;

import org.freehep.graphicsbase.util.UserProperties;

public class PDFGraphics2D extends org.freehep.graphicsio.pdf.PDFGraphics2D {

    public PDFGraphics2D(OutputStream out, Dimension size) {
        super(out, size);
    }

    /**
     * The size of every page, in points.
     */
    public void setPageSize(Dimension size) {
        UserProperties properties = new UserProperties();
        properties.setProperty(PAGE_SIZE, CUSTOM_PAGE_SIZE);
        properties.setProperty(CUSTOM_PAGE_SIZE, size);
        setProperties(properties);
    }

    /**
     * The margins of every page, in points.
     */
    public void setMargin(Insets margins) {
        UserProperties properties = new UserProperties();
        properties.setProperty(PAGE_MARGINS, margins);
        setProperties(properties);
    }

    /**
     * The program named as the maker of the document.
     */
    public void setProducer(String producer) {
        setCreator(producer);
    }

}
