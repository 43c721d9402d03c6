// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * The place of the program's working files.
 */
public interface IWorkspace {

    /**
     * @return the path of a temporary folder with the name, made when it is missing
     */
    String getTempDir(String name);

    /**
     * @return the absolute path of a file of that name (a relative path) in the temporary folder;
     *         the file is not made
     */
    String getTempFile(String name);

    /**
     * @return the absolute path of the file or folder at the path within the workspace
     */
    String getAbsolutePath(String path);

}
