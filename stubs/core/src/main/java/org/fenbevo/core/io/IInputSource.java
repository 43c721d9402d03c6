// Host stand-in: the storage layer of org.fenbevo.core.
package org.fenbevo.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads named entries ("a/b/c.json") of a storage.
 */
public interface IInputSource {

    boolean hasEntry(String entryName);

    Iterator<String> getEntries();

    boolean isEntryAvailable(String entryName);

    /**
     * @deprecated use {@link #openEntryStream(String)}; this one returns null on failure
     */
    @Deprecated
    InputStream getEntryStream(String entryName);

    InputStream openEntryStream(String entryName) throws IOException;

    long getEntrySize(String entryName);

    long getEntryTime(String entryName);

}
