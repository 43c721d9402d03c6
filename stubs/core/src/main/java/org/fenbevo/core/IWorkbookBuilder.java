// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.io.IOException;
import java.io.InputStream;

import org.fenbevo.core.io.IStorage;

/**
 * Makes workbooks: new ones, and ones read back from the zip that {@link IWorkbook#save} writes.
 */
public interface IWorkbookBuilder {

    /**
     * @return a new workbook with one sheet and its root topic
     */
    IWorkbook createWorkbook();

    /**
     * @return a new workbook with one sheet, keeping its data in the storage
     */
    IWorkbook createWorkbook(IStorage storage);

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

    /**
     * Reads the saved workbook in the file at the path, decrypting it with the password when it
     * is encrypted.
     */
    IWorkbook loadFromPath(String path, String password) throws IOException,
            CoreException;

}
