package org.fenbevo.core.audio.device;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.audio.IAudioChannel;
import org.fenbevo.core.audio.IAudioDevice;
import org.fenbevo.core.audio.IAudioSource;
import org.fenbevo.core.audio.IAudioTarget;
import org.fenbevo.core.audio.ICoreAudioClient;

/**
 * A channel that is open until it is closed, and that hands its values and its end on to the
 * client of its session.
 */
public abstract class AudioChannelBase implements IAudioChannel {

    private IAudioDevice device;

    private IAudioSource source;

    private volatile boolean open = true;

    private String sessionId;

    private volatile ICoreAudioClient client;

    public AudioChannelBase(IAudioDevice device, IAudioSource source,
            IAudioTarget target) {
        this.device = device;
        this.source = source;
    }

    public IAudioDevice getDevice() {
        return device;
    }

    public IAudioSource getSource() {
        return source;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isRunning() {
        return open;
    }

    public void close() throws Exception {
        open = false;
    }

    public void setClient(String sessionId, ICoreAudioClient client) {
        this.sessionId = sessionId;
        this.client = client;
    }

    /**
     * The client hears the end once, and nothing after it.
     */
    protected void fireStopped() {
        ICoreAudioClient stoppedClient = client;
        client = null;
        if (stoppedClient != null)
            stoppedClient.notifyStopped(sessionId);
    }

    protected void fireValueChanged(AudioValues values) {
        ICoreAudioClient valueClient = client;
        if (valueClient != null)
            valueClient.notifyValueChanged(sessionId, values);
    }

    /**
     * Logs the error; the channel closes and its client hears that it stopped.
     */
    protected void handleError(Throwable e) {
        Platform.getLog(getClass()).log(new Status(IStatus.ERROR,
                "org.fenbevo.core.audio", e.getMessage(), e)); //$NON-NLS-1$
        open = false;
        fireStopped();
    }

}
