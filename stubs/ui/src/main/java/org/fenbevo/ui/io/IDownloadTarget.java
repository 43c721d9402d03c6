// Host stand-in: the target of a download of the host's UI.
package org.fenbevo.ui.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a download writes what it receives.
 */
public interface IDownloadTarget {

    OutputStream openOutputStream() throws IOException;

}
