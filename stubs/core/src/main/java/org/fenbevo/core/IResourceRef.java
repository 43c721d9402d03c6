// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * A reference from a topic extension to a resource, such as a file entry ("file-entry" type, the
 * entry's path as id).
 */
public interface IResourceRef {

    String getType();

    String getResourceId();

    /**
     * @return what the reference points to: for a "file-entry" reference the workbook's file
     *         entry, or <code>null</code>
     */
    Object getResource();

}
