// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file that the workbook holds, such as an attachment, under a path of its own.
 */
public interface IFileEntry {

    String getPath();

    /**
     * @return the size in bytes
     */
    long getSize();

    InputStream openInputStream() throws IOException;

}
