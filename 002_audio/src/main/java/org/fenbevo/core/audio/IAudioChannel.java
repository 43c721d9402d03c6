package org.fenbevo.core.audio;

/**
 * One recording or playback opened on a device. It reports its values and its end to the client
 * of its session.
 */
public interface IAudioChannel {

    boolean isOpen();

    void close() throws Exception;

    /**
     * @param rate
     *            the position as a fraction of the whole, from 0 to 1
     */
    void jumpTo(double rate);

    void setClient(String sessionId, ICoreAudioClient client);

}
