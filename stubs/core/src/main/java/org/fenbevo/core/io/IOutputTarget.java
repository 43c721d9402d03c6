// Host stand-in: the storage layer of org.fenbevo.core.
package org.fenbevo.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes named entries of a storage; an entry's parent folders are made as needed.
 */
public interface IOutputTarget {

    boolean isEntryAvaialble(String entryName);

    /**
     * @deprecated use {@link #openEntryStream(String)}; this one returns null on failure
     */
    @Deprecated
    OutputStream getEntryStream(String entryName);

    OutputStream openEntryStream(String entryName) throws IOException;

    void setEntryTime(String entryName, long time);

}
