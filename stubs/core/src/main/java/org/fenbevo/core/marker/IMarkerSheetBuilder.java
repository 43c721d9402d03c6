// Host stand-in: the marker sheet builder of the host's workbook model.
package org.fenbevo.core.marker;

import java.io.File;
import java.io.IOException;

import org.fenbevo.core.CoreException;

/**
 * Makes marker sheets, empty or read from a marker sheet file.
 */
public interface IMarkerSheetBuilder {

    IMarkerSheet createMarkerSheet(IMarkerResourceProvider resourceProvider);

    /**
     * @param resourceProvider
     *            gives the markers their images, or <code>null</code>
     */
    IMarkerSheet loadFromFile(File file, IMarkerResourceProvider resourceProvider)
            throws IOException, CoreException;

}
