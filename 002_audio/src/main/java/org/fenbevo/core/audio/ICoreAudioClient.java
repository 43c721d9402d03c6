package org.fenbevo.core.audio;

/**
 * Asks the audio service for a session on one device and hears what the session reports. The
 * notifications come from the device's own thread.
 */
public interface ICoreAudioClient {

    String getRequestedDeviceId();

    IAudioSource getSource();

    IAudioTarget getTarget();

    void notifyStopped(String sessionId);

    void notifyValueChanged(String sessionId, AudioValues values);

}
