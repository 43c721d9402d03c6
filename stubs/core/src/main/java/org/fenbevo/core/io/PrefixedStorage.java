// Host stand-in: the storage layer of org.fenbevo.core.
package org.fenbevo.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The entries of another storage whose names start with a prefix (e.g. "repo/"), named without it.
 */
public class PrefixedStorage implements IStorage {

    private final IStorage storage;

    private final String prefix;

    private final IInputSource input = new IInputSource() {

        public boolean hasEntry(String entryName) {
            return entryName != null && source().hasEntry(prefix + entryName);
        }

        public Iterator<String> getEntries() {
            List<String> entries = new ArrayList<String>();
            Iterator<String> it = source().getEntries();
            while (it.hasNext()) {
                String entry = it.next();
                if (entry.startsWith(prefix))
                    entries.add(entry.substring(prefix.length()));
            }
            return entries.iterator();
        }

        public boolean isEntryAvailable(String entryName) {
            return source().isEntryAvailable(prefix + entryName);
        }

        @Deprecated
        public InputStream getEntryStream(String entryName) {
            return source().getEntryStream(prefix + entryName);
        }

        public InputStream openEntryStream(String entryName) throws IOException {
            return source().openEntryStream(prefix + entryName);
        }

        public long getEntrySize(String entryName) {
            return source().getEntrySize(prefix + entryName);
        }

        public long getEntryTime(String entryName) {
            return source().getEntryTime(prefix + entryName);
        }
    };

    private final IOutputTarget output = new IOutputTarget() {

        public boolean isEntryAvaialble(String entryName) {
            return target().isEntryAvaialble(prefix + entryName);
        }

        @Deprecated
        public OutputStream getEntryStream(String entryName) {
            return target().getEntryStream(prefix + entryName);
        }

        public OutputStream openEntryStream(String entryName) throws IOException {
            return target().openEntryStream(prefix + entryName);
        }

        public void setEntryTime(String entryName, long time) {
            target().setEntryTime(prefix + entryName, time);
        }
    };

    public PrefixedStorage(IStorage storage, String prefix) {
        this.storage = storage;
        this.prefix = prefix;
    }

    private IInputSource source() {
        return storage.getInputSource();
    }

    private IOutputTarget target() {
        return storage.getOutputTarget();
    }

    public IInputSource getInputSource() {
        return input;
    }

    public IOutputTarget getOutputTarget() {
        return output;
    }

    public String getName() {
        return prefix;
    }

    public String getFullPath() {
        return storage.getFullPath() + "/" + prefix; //$NON-NLS-1$
    }

    public void clear() {
        Iterator<String> it = input.getEntries();
        while (it.hasNext())
            storage.deleteEntry(prefix + it.next());
    }

    public void deleteEntry(String entryName) {
        storage.deleteEntry(prefix + entryName);
    }

    public void renameEntry(String entryName, String newName) {
        storage.renameEntry(prefix + entryName, prefix + newName);
    }

    @Override
    public String toString() {
        return getFullPath();
    }

}
