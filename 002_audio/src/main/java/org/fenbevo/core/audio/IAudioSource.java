package org.fenbevo.core.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Audio data that a player device reads.
 */
public interface IAudioSource {

    InputStream openInputStream() throws IOException;

    long getSize();

}
