package org.fenbevo.ui.internal.audionotes;

import java.io.IOException;
import java.io.InputStream;

import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.audio.IAudioSource;

/**
 * Create IAudioSource instance for the IFileEntry.
 */
public class FileEntryAudioSource implements IAudioSource {
    /**
     * The file entry holding the audio data
     */
    private IFileEntry entry;

    /**
     * Stream and size come straight from the entry. The caller must close each stream it opens.
     */
    public FileEntryAudioSource(IFileEntry entry) {
        this.entry = entry;
    }

    public InputStream openInputStream() throws IOException {
        return entry.openInputStream();
    }

    public long getSize() {
        return entry.getSize();
    }

}
