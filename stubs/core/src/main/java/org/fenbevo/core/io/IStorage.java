// Host stand-in: the storage layer of org.fenbevo.core.
package org.fenbevo.core.io;

/**
 * A set of named entries that can be read, written, renamed and deleted.
 */
public interface IStorage {

    IInputSource getInputSource();

    IOutputTarget getOutputTarget();

    String getName();

    String getFullPath();

    /**
     * Deletes every entry.
     */
    void clear();

    void deleteEntry(String entryName);

    /**
     * Renames the entry, replacing any entry of the new name; does nothing when it is missing.
     */
    void renameEntry(String entryName, String newName);

}
