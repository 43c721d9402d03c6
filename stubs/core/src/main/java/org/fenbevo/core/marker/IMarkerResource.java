// Host stand-in: the image of a marker, from the host's workbook model.
package org.fenbevo.core.marker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the image of a marker is read from and written to.
 */
public interface IMarkerResource {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

}
