// Host stand-in: the storage layer of org.fenbevo.core.
package org.fenbevo.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A storage whose entries are the files under a directory; an entry name is the file's relative
 * path with "/" separators.
 */
public class DirectoryStorage implements IStorage {

    private final File directory;

    private final IInputSource input = new IInputSource() {

        public boolean hasEntry(String entryName) {
            return entryName != null && file(entryName).isFile();
        }

        public Iterator<String> getEntries() {
            List<String> entries = new ArrayList<String>();
            collect(directory, "", entries); //$NON-NLS-1$
            return entries.iterator();
        }

        public boolean isEntryAvailable(String entryName) {
            return hasEntry(entryName) && file(entryName).canRead();
        }

        @Deprecated
        public InputStream getEntryStream(String entryName) {
            try {
                return openEntryStream(entryName);
            } catch (IOException e) {
                return null;
            }
        }

        public InputStream openEntryStream(String entryName) throws IOException {
            return new FileInputStream(file(entryName));
        }

        public long getEntrySize(String entryName) {
            return file(entryName).length();
        }

        public long getEntryTime(String entryName) {
            return file(entryName).lastModified();
        }
    };

    private final IOutputTarget output = new IOutputTarget() {

        public boolean isEntryAvaialble(String entryName) {
            File file = file(entryName);
            return !file.exists() || file.canWrite();
        }

        @Deprecated
        public OutputStream getEntryStream(String entryName) {
            try {
                return openEntryStream(entryName);
            } catch (IOException e) {
                return null;
            }
        }

        public OutputStream openEntryStream(String entryName) throws IOException {
            File file = file(entryName);
            file.getParentFile().mkdirs();
            return new FileOutputStream(file);
        }

        public void setEntryTime(String entryName, long time) {
            file(entryName).setLastModified(time);
        }
    };

    public DirectoryStorage(File directory) {
        this.directory = directory;
    }

    private File file(String entryName) {
        return new File(directory, entryName);
    }

    private static void collect(File folder, String prefix, List<String> entries) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                collect(child, prefix + child.getName() + "/", entries); //$NON-NLS-1$
            else
                entries.add(prefix + child.getName());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        file.delete();
    }

    public IInputSource getInputSource() {
        return input;
    }

    public IOutputTarget getOutputTarget() {
        return output;
    }

    public String getName() {
        return directory.getName();
    }

    public String getFullPath() {
        return directory.getAbsolutePath();
    }

    public void clear() {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
    }

    public void deleteEntry(String entryName) {
        delete(file(entryName));
    }

    public void renameEntry(String entryName, String newName) {
        File source = file(entryName);
        if (!source.exists())
            return;
        File target = file(newName);
        target.getParentFile().mkdirs();
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
