package org.fenbevo.core.audio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a recorder device writes its audio data.
 */
public interface IAudioTarget {

    OutputStream openOutputStream() throws IOException;

}
