package org.fenbevo.core.audio.device;

import org.fenbevo.core.audio.IAudioDevice;

/**
 * A device that is available until it is disposed. Subclasses open the channels.
 */
public abstract class AudioDeviceBase implements IAudioDevice {

    private boolean disposed = false;

    public boolean isAvailable() {
        return !disposed;
    }

    public void dispose() {
        disposed = true;
    }

}
