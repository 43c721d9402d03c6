package org.fenbevo.ui.internal.audionotes;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.audio.ICoreAudioClient;

/**
 * An audio client that records or plays the note of one topic.
 */
public interface ITopicAudioClient extends ICoreAudioClient {

    long getStartTime();

    String getSessionId();

    ITopic getTopic();

    void setSessionId(String sessionId);

}
