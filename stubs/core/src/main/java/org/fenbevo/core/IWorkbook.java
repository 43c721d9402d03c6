// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyleSheet;

/**
 * A workbook: an ordered list of sheets, saved as a zip with one XML content file.
 */
public interface IWorkbook extends IAdaptable {

    /**
     * @return the sheets in order; a copy
     */
    List<ISheet> getSheets();

    /**
     * Creates a new sheet with a root topic. The sheet is not added to the workbook.
     */
    ISheet createSheet();

    /**
     * Adds the sheet at the end and fires "sheetAdd".
     */
    void addSheet(ISheet sheet);

    /**
     * Adds the sheet at the index (-1 or out of range appends) and fires "sheetAdd".
     */
    void addSheet(ISheet sheet, int index);

    /**
     * Creates a new topic owned by this workbook. The topic is not attached anywhere.
     */
    ITopic createTopic();

    /**
     * @return the sheet or topic with the id among the workbook's content, or <code>null</code>
     */
    Object getElementById(String id);

    /**
     * @return the marker sheet that resolves this workbook's marker refs
     */
    IMarkerSheet getMarkerSheet();

    /**
     * @return the list of the files that the workbook holds
     */
    IManifest getManifest();

    /**
     * @return a new reference of the type to the resource with the id; it belongs to no extension
     */
    IResourceRef createResourceRef(String type, String resourceId);

    /**
     * @return the styles and themes the workbook's elements use
     */
    IStyleSheet getStyleSheet();

    /**
     * @param password
     *            the password to encrypt the content with when the workbook is saved, or
     *            <code>null</code> to save it plainly
     */
    void setPassword(String password);

    String getPassword();

    /**
     * Writes the workbook as a zip holding one XML content file. The stream is not closed. Fires
     * "workbookPreSaveOnce" to its once-listeners before writing.
     */
    void save(OutputStream output) throws IOException;

    /**
     * Writes the workbook to the file at the path (see {@link #save(OutputStream)}).
     */
    void save(String path) throws IOException;

}
