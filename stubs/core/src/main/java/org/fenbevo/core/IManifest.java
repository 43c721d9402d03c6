// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.io.IOException;

/**
 * The list of the files that a workbook holds; they are saved in its zip beside the content.
 */
public interface IManifest {

    /**
     * @return the file entry at the path, or <code>null</code>
     */
    IFileEntry getFileEntry(String path);

    /**
     * Copies the file into the workbook as a new attachment.
     * 
     * @return the new entry; its path keeps the file's extension
     */
    IFileEntry createAttachmentFromFilePath(String path) throws IOException;

}
