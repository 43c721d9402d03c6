// Host stand-in: the storage layer of org.fenbevo.core.
package org.fenbevo.core.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The files of a folder, by their paths relative to it: the input source of a DirectoryStorage.
 */
public class DirectoryInputSource implements IInputSource {

    private final IInputSource source;

    public DirectoryInputSource(File dir) {
        source = new DirectoryStorage(dir).getInputSource();
    }

    public boolean hasEntry(String entryName) {
        return source.hasEntry(entryName);
    }

    public Iterator<String> getEntries() {
        return source.getEntries();
    }

    public boolean isEntryAvailable(String entryName) {
        return source.isEntryAvailable(entryName);
    }

    @Deprecated
    public InputStream getEntryStream(String entryName) {
        return source.getEntryStream(entryName);
    }

    public InputStream openEntryStream(String entryName) throws IOException {
        return source.openEntryStream(entryName);
    }

    public long getEntrySize(String entryName) {
        return source.getEntrySize(entryName);
    }

    public long getEntryTime(String entryName) {
        return source.getEntryTime(entryName);
    }

}
