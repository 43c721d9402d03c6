// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

import java.io.InputStream;

/**
 * The licence of the library. Like a licence server that refuses every request, it accepts no
 * licence: the presentations are made in the unlicensed mode.
 */
public class License {

    public void setLicense(InputStream stream) throws AsposeLicenseException {
        throw new AsposeLicenseException("The licence is refused."); //$NON-NLS-1$
    }

}
