// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

/**
 * Thrown when a licence is refused.
 */
public class AsposeLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public AsposeLicenseException(String message) {
        super(message);
    }

}
