// Device stand-in: Java Sound's provider of the sound card, for machines without one.
package org.fenbevo.stubs.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Gives Java Sound one mixer, SoundMixer: a capture line that reads the sound file named by the
 * system property org.fenbevo.audio.capture at the pace of real time, and an output line that
 * discards what it is given at that pace. Java Sound finds this provider through
 * META-INF/services; as a fragment of the audio core this bundle shares its class loader.
 */
public class SoundMixerProvider extends MixerProvider {

    private static final SoundMixer MIXER = new SoundMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo()))
            return MIXER;
        throw new IllegalArgumentException();
    }

}
