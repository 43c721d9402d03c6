package org.fenbevo.core.audio.internal.device;

/**
 * Level of 16-bit signed big-endian samples.
 */
public class AudioUtils {

    /**
     * The root mean square of the samples on a 60 dB scale: full scale gives 100, -30 dB gives 50,
     * -60 dB and below give 0.
     */
    public static int calculateLevel(byte[] data, int numBytes) {
        int samples = numBytes / 2;
        if (samples == 0)
            return 0;
        double sum = 0;
        for (int i = 0; i < samples * 2; i += 2) {
            double sample = (short) ((data[i] << 8) | (data[i + 1] & 0xff)) / 32768.0;
            sum += sample * sample;
        }
        double decibels = 10 * Math.log10(sum / samples);
        return (int) Math.max(0, Math.min(100, (decibels + 60) * 100 / 60));
    }

}
