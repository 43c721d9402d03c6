// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes workbooks: new ones, and ones read back from the zip that {@link IWorkbook#save} writes.
 */
public interface IWorkbookBuilder {

    /**
     * @return a new workbook with one sheet and its root topic
     */
    IWorkbook createWorkbook();

    /**
     * Reads a saved workbook. The stream is not closed.
     * 
     * @throws CoreException
     *             when the data is not a saved workbook
     */
    IWorkbook loadFromStream(InputStream input) throws IOException,
            CoreException;

    /**
     * Reads the saved workbook in the file at the path.
     */
    IWorkbook loadFromPath(String path) throws IOException, CoreException;

}
