// Host stand-in: the storage layer of org.fenbevo.core.
package org.fenbevo.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A storage in memory; an entry is written when its stream is closed.
 */
public class ByteArrayStorage implements IStorage {

    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    private final Map<String, Long> times = new LinkedHashMap<String, Long>();

    private final IInputSource input = new IInputSource() {

        public boolean hasEntry(String entryName) {
            return entries.containsKey(entryName);
        }

        public Iterator<String> getEntries() {
            return new ArrayList<String>(entries.keySet()).iterator();
        }

        public boolean isEntryAvailable(String entryName) {
            return hasEntry(entryName);
        }

        @Deprecated
        public InputStream getEntryStream(String entryName) {
            byte[] data = entries.get(entryName);
            return data == null ? null : new ByteArrayInputStream(data);
        }

        public InputStream openEntryStream(String entryName) throws IOException {
            byte[] data = entries.get(entryName);
            if (data == null)
                throw new FileNotFoundException(entryName);
            return new ByteArrayInputStream(data);
        }

        public long getEntrySize(String entryName) {
            byte[] data = entries.get(entryName);
            return data == null ? -1 : data.length;
        }

        public long getEntryTime(String entryName) {
            Long time = times.get(entryName);
            return time == null ? 0 : time.longValue();
        }
    };

    private final IOutputTarget output = new IOutputTarget() {

        public boolean isEntryAvaialble(String entryName) {
            return true;
        }

        @Deprecated
        public OutputStream getEntryStream(String entryName) {
            return openEntryStream(entryName);
        }

        public OutputStream openEntryStream(final String entryName) {
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    entries.put(entryName, toByteArray());
                    times.put(entryName, Long.valueOf(System.currentTimeMillis()));
                }
            };
        }

        public void setEntryTime(String entryName, long time) {
            times.put(entryName, Long.valueOf(time));
        }
    };

    public IInputSource getInputSource() {
        return input;
    }

    public IOutputTarget getOutputTarget() {
        return output;
    }

    public String getName() {
        return null;
    }

    public String getFullPath() {
        return null;
    }

    public void clear() {
        entries.clear();
        times.clear();
    }

    public void deleteEntry(String entryName) {
        entries.remove(entryName);
        times.remove(entryName);
    }

    public void renameEntry(String entryName, String newName) {
        byte[] data = entries.remove(entryName);
        if (data != null)
            entries.put(newName, data);
    }

}
