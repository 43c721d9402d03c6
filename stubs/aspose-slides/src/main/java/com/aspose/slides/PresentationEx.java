// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

import org.apache.poi.xslf.usermodel.XMLSlideShow;

/**
 * A presentation in the PowerPoint 2007 format (.pptx), made from the slides of a presentation.
 */
public class PresentationEx {

    private final Presentation presentation;

    public PresentationEx(Presentation presentation) {
        this.presentation = presentation;
    }

    public void write(String path) {
        presentation.write(path, new XMLSlideShow());
    }

}
