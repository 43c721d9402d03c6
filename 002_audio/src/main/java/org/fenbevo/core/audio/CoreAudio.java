/*
 * Keeps two tables: device objects created from the extension registry by id, and open channels by
 * random session id. start finds the client's device, opens a channel with the client's source and
 * target, gives the channel its session and client, then records the session; stop removes the
 * session before closing its channel. Devices are guarded by the service's own lock, sessions by
 * the map's lock.
 */
package org.fenbevo.core.audio;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The audio service: opens a session on a registered device for a client, and stops it. Devices
 * come from the extension point org.fenbevo.core.audio.devices and are created on first use.
 */
public class CoreAudio {

    private static final String DEVICES_POINT = "org.fenbevo.core.audio.devices"; //$NON-NLS-1$

    /**
     * Created lazily by getService under the class lock, so there is one service.
     */
    private static CoreAudio service = null;

    private Map<String, IAudioDevice> devices = new HashMap<String, IAudioDevice>();

    private Map<String, IAudioChannel> sessions = new HashMap<String, IAudioChannel>();

    public static synchronized CoreAudio getService() {
        if (service == null)
            service = new CoreAudio();
        return service;
    }

    private synchronized IAudioDevice getDevice(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            IAudioDevice device = null;
            // A failed lookup also stores null for the id, so an unknown or failing device is not
            // searched for again; when several elements share the id, the last one created
            // successfully is kept.
            for (IConfigurationElement element : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor(DEVICES_POINT)) {
                if (element.getAttribute("id").equals(deviceId)) { //$NON-NLS-1$
                    try {
                        device = (IAudioDevice) element
                                .createExecutableExtension("class"); //$NON-NLS-1$
                    } catch (CoreException e) {
                        Platform.getLog(CoreAudio.class).log(e.getStatus());
                    }
                }
            }
            devices.put(deviceId, device);
        }
        return devices.get(deviceId);
    }

    public boolean isDeviceAvailable(String deviceId) {
        IAudioDevice device = getDevice(deviceId);
        return device != null && device.isAvailable();
    }

    /**
     * Opens a channel on the client's device and returns the id of the new session.
     */
    public String start(ICoreAudioClient client) throws Exception {
        IAudioDevice device = getDevice(client.getRequestedDeviceId());
        if (device == null)
            throw new IllegalArgumentException(
                    "no audio device " + client.getRequestedDeviceId()); //$NON-NLS-1$
        IAudioChannel channel = device.openChannel(client.getSource(),
                client.getTarget());
        String sessionId = UUID.randomUUID().toString();
        // setClient runs before the session is recorded, so the channel's reports already carry
        // this id.
        channel.setClient(sessionId, client);
        synchronized (sessions) {
            sessions.put(sessionId, channel);
        }
        return sessionId;
    }

    private IAudioChannel getChannel(String sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    public boolean isSessionActive(String sessionId) {
        IAudioChannel channel = getChannel(sessionId);
        // A session still recorded whose channel has closed itself counts as inactive.
        return channel != null && channel.isOpen();
    }

    /**
     * Closes the session's channel; the session is no longer active when this returns.
     */
    public void stop(String sessionId) throws Exception {
        IAudioChannel channel;
        synchronized (sessions) {
            channel = sessions.remove(sessionId);
        }
        // Unknown or already stopped ids do nothing.
        if (channel != null)
            channel.close();
    }

    public void jumpTo(String sessionId, double rate) {
        IAudioChannel channel = getChannel(sessionId);
        // Unknown session ids are ignored.
        if (channel != null)
            channel.jumpTo(rate);
    }

}
