// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

/**
 * A paragraph of a text holder.
 */
public class Paragraph {

    private final PortionCollection portions = new PortionCollection();

    public PortionCollection getPortions() {
        return portions;
    }

}
