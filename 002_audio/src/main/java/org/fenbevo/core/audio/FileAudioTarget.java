package org.fenbevo.core.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the recorded audio into a file, replacing what it held.
 */
public class FileAudioTarget implements IAudioTarget {

    private File file;

    public FileAudioTarget(File file) {
        this.file = file;
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

}
