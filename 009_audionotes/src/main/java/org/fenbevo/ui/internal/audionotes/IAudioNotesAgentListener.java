package org.fenbevo.ui.internal.audionotes;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.audio.AudioValues;

/**
 * Hears the agent's sessions, in the display thread. recordOrPlayback is true for a recording
 * and false for a playback.
 */
public interface IAudioNotesAgentListener {

    void started(ITopic topic, boolean recordOrPlayback);

    void stopped(ITopic topic, boolean recordOrPlayback);

    void valuesChanged(ITopic topic, AudioValues values,
            boolean recordOrPlayback);

}
