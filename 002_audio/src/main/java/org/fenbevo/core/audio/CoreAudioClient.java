/*
 * Returns the device id, source and target passed to its constructor, which CoreAudio.start reads
 * to pick the device and to open the channel.
 */
package org.fenbevo.core.audio;

/**
 * A client that ignores the notifications; subclasses override the ones they need.
 */
public class CoreAudioClient implements ICoreAudioClient {

    private String deviceId;

    private IAudioSource source;

    private IAudioTarget target;

    public CoreAudioClient(String deviceId, IAudioSource source,
            IAudioTarget target) {
        this.deviceId = deviceId;
        this.source = source;
        this.target = target;
    }

    public String getRequestedDeviceId() {
        return deviceId;
    }

    public IAudioSource getSource() {
        return source;
    }

    public IAudioTarget getTarget() {
        return target;
    }

    public void notifyStopped(String sessionId) {
    }

    public void notifyValueChanged(String sessionId, AudioValues values) {
    }

}
