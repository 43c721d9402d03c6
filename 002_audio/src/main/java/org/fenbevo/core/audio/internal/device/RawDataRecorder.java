/*
 * Audio device that captures 16-bit signed big-endian PCM at 44100 Hz, mono unless MONO is
 * cleared, through a line from AudioSystem, with at most one channel running at a time.
 * openChannel() opens the target's stream and a TargetDataLine, wraps them in a RawDataChannel
 * over a buffered stream, and starts it. The channel calls channelClosed() to clear runningChannel
 * when it ends. The format and the list of supported sample rates are computed lazily into statics
 * shared by all instances.
 */
package org.fenbevo.core.audio.internal.device;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.fenbevo.core.audio.IAudioChannel;
import org.fenbevo.core.audio.IAudioSource;
import org.fenbevo.core.audio.IAudioTarget;
import org.fenbevo.core.audio.device.AudioDeviceBase;

public class RawDataRecorder extends AudioDeviceBase {

    /**
     * RawDataChannel copies this into its own constant when that class is initialized, so later
     * changes do not reach channel logging.
     */
    public static boolean DEBUG = false;

    /**
     * Ascending order; findAvailableSampleRates() relies on index order to pick low, medium and
     * high rates.
     */
    protected static final int[] PRESET_SAMPLE_RATES = new int[] { 8000, 11025,
            12000, 16000, 22050, 32000, 44100, 48000, 64000, 96000 };
    protected static final int STANDARD_SAMPLE_RATE = 44100;

    public static final int BITS_PER_SAMPLE = 16;

    /**
     * Read by makeAudioFormat(), but getFormat() keeps the first format it builds.
     */
    public static boolean MONO = true;

    /**
     * These statics are shared by every instance. Each of getFormat() and
     * getAvailableSampleRates() marks its own check as done.
     */
    private static int[] availableSampleRates = null;
    private static AudioFormat format = null;
    private static boolean formatChecked = false;
    private static boolean ratesChecked = false;

    /**
     * The one channel this device hands out, or null when none is active.
     */
    private RawDataChannel runningChannel = null;

    protected RawDataChannel getRunningChannel() {
        return runningChannel;
    }

    /**
     * Available only when the base device agrees, a line for the format is supported, and no
     * channel is running.
     */
    public boolean isAvailable() {
        if (super.isAvailable() && isDeviceAvailable() && !isChannelRunning())
            return true;
        return false;
    }

    public boolean isRunning() {
        if (isDeviceAvailable() && isChannelRunning())
            return true;
        return false;
    }

    private boolean isChannelRunning() {
        if (runningChannel != null && runningChannel.isRunning())
            return true;
        return false;
    }

    /**
     * If getting or opening the line fails, the target's stream is closed before the exception is
     * rethrown, so a failed open leaves nothing held.
     */
    public IAudioChannel openChannel(IAudioSource source, IAudioTarget target)
            throws Exception {
        if (isAvailable() && !isRunning()) {
            if (target == null)
                throw new IllegalArgumentException("audio target is null"); //$NON-NLS-1$
            OutputStream output = target.openOutputStream();
            if (output == null)
                throw new IllegalArgumentException(
                        "audio target can't open an output stream"); //$NON-NLS-1$

            if (DEBUG)
                System.out
                        .println("Try obtain a target data line from Java AudioSystem"); //$NON-NLS-1$
            TargetDataLine line;
            try {
                line = AudioSystem.getTargetDataLine(getFormat());
            } catch (LineUnavailableException e) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            if (DEBUG)
                System.out.println("Target data line obtained"); //$NON-NLS-1$
            if (DEBUG)
                System.out.println("Try open the data line"); //$NON-NLS-1$
            try {
                line.open(getFormat());
            } catch (LineUnavailableException e) {
                line.close();
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            if (DEBUG)
                System.out.println("Try create a RawDataChannel"); //$NON-NLS-1$
            RawDataChannel channel = createChannel(source, target, output, line);

            if (DEBUG)
                System.out.println("Open the channel"); //$NON-NLS-1$

            // runningChannel stays null while open() waits for the record thread and is set only
            // after it returns.
            this.runningChannel = null;
            channel.open();
            this.runningChannel = channel;

            return this.runningChannel;
        }
        throw new IllegalStateException("recorder not available"); //$NON-NLS-1$
    }

    /**
     * Subclasses can return a RawDataChannel subclass; the stream is wrapped in a buffer before
     * the channel gets it.
     */
    protected RawDataChannel createChannel(IAudioSource source,
            IAudioTarget target, OutputStream output, TargetDataLine line)
            throws IOException {
        return new RawDataChannel(this, source, target, line,
                new BufferedOutputStream(output));
    }

    /**
     * Clears the field only for the current channel, so a call from any other channel leaves
     * runningChannel untouched.
     */
    void channelClosed(RawDataChannel channel) {
        if (channel == runningChannel) {
            runningChannel = null;
        }
    }

    /**
     * Disposing the running channel ends its thread without encoding or a stop event.
     */
    @Override
    public void dispose() {
        if (runningChannel != null) {
            runningChannel.dispose();
            runningChannel = null;
        }
        super.dispose();
    }

    protected static boolean isDeviceAvailable() {
        if (getFormat() != null
                && AudioSystem.isLineSupported(makeLineInfo(getFormat())))
            return true;
        return false;
    }

    public static AudioFormat getFormat() {
        // The format is built once, always at 44100 Hz. Whether the line supports it is checked
        // by isDeviceAvailable().
        if (format == null && !formatChecked) {
            format = makeAudioFormat(STANDARD_SAMPLE_RATE);
            formatChecked = true;
        }
        return format;
    }

    /**
     * ratesChecked keeps a null result, meaning no preset rate is supported, from starting the
     * probe again.
     */
    protected static int[] getAvailableSampleRates() {
        if (availableSampleRates == null && !ratesChecked) {
            findAvailableSampleRates();
            ratesChecked = true;
        }
        return availableSampleRates;
    }

    /**
     * With 44100 at index 6: if the lowest is 8000 (index 0), medium is index 3 (16000) and
     * highest is 6, giving {8000, 16000, 44100}. If the lowest is 44100, medium is index 7 (48000)
     * and highest is 8 (64000). If the lowest is 96000, all three clamp to 96000.
     */
    private static void findAvailableSampleRates() {
        int lowestIndex = findLowestAvailableSampleRateIndex();
        if (lowestIndex < 0)
            return;
        int standardIndex = findStandardSampleRateIndex();
        int mediumIndex = Math.min(
                Math.max((lowestIndex + standardIndex) / 2, lowestIndex + 1),
                PRESET_SAMPLE_RATES.length - 1);
        int highestIndex = (mediumIndex < standardIndex) ? standardIndex
                : mediumIndex + 1;
        highestIndex = Math.min(highestIndex, PRESET_SAMPLE_RATES.length - 1);
        availableSampleRates = new int[] {
                PRESET_SAMPLE_RATES[lowestIndex],
                PRESET_SAMPLE_RATES[mediumIndex],
                PRESET_SAMPLE_RATES[highestIndex] };
    }

    /**
     * Probes the presets in ascending order and returns the first supported one, or -1.
     */
    private static int findLowestAvailableSampleRateIndex() {
        for (int i = 0; i < PRESET_SAMPLE_RATES.length; i++) {
            int sr = PRESET_SAMPLE_RATES[i];
            DataLine.Info info = makeLineInfo(makeAudioFormat(sr));
            if (AudioSystem.isLineSupported(info))
                return i;
        }
        return -1;
    }

    /**
     * Falls back to index 0 if the standard rate is missing from the table.
     */
    private static int findStandardSampleRateIndex() {
        for (int i = 0; i < PRESET_SAMPLE_RATES.length; i++) {
            if (PRESET_SAMPLE_RATES[i] == STANDARD_SAMPLE_RATE)
                return i;
        }
        return 0;
    }

    protected static DataLine.Info makeLineInfo(AudioFormat format) {
        // since this is targetDataLine, must get target data line
        return new DataLine.Info(TargetDataLine.class, format);
    }

    /**
     * Signed, big-endian samples; mono at 44100 Hz gives 2-byte frames, or 88,200 bytes per
     * second.
     */
    protected static AudioFormat makeAudioFormat(int sampleRate) {
        return new AudioFormat(sampleRate, BITS_PER_SAMPLE, MONO ? 1 : 2, true,
                true);
    }

}
