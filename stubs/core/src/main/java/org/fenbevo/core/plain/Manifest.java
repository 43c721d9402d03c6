// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.Core;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IManifest;
import org.fenbevo.core.util.FileUtils;

/**
 * Keeps the workbook's files in memory; attachments go under "attachments/".
 */
public class Manifest implements IManifest {

    private static class FileEntry implements IFileEntry {

        private final String path;

        private final byte[] data;

        FileEntry(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return data.length;
        }

        public InputStream openInputStream() {
            return new ByteArrayInputStream(data);
        }

    }

    private final Map<String, IFileEntry> entries = new LinkedHashMap<String, IFileEntry>();

    public IFileEntry getFileEntry(String path) {
        return entries.get(path);
    }

    public IFileEntry createAttachmentFromFilePath(String path)
            throws IOException {
        return addFileEntry("attachments/" + Core.getIdFactory().createId() //$NON-NLS-1$
                + FileUtils.getExtension(path), Files.readAllBytes(Paths.get(path)));
    }

    public IFileEntry addFileEntry(String path, byte[] data) {
        IFileEntry entry = new FileEntry(path, data);
        entries.put(path, entry);
        return entry;
    }

    List<IFileEntry> getFileEntries() {
        return new ArrayList<IFileEntry>(entries.values());
    }

}
