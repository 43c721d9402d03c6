package org.fenbevo.core.audio;

/**
 * A recorder or player, registered under an id through the extension point
 * org.fenbevo.core.audio.devices.
 */
public interface IAudioDevice {

    boolean isAvailable();

    IAudioChannel openChannel(IAudioSource source, IAudioTarget target)
            throws Exception;

}
