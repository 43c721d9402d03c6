/*
 * Swaps the channel's output for a buffered temporary raw file, so the recording itself writes
 * only PCM to disk. encode() then streams that file through a LameEncoder in chunks of the
 * encoder's PCM buffer size, writes each chunk's MP3 bytes to the target's output, and ends with
 * the encoder's tail.
 */
package org.fenbevo.core.audio.internal.device;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.TargetDataLine;

import org.fenbevo.core.audio.IAudioSource;
import org.fenbevo.core.audio.IAudioTarget;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records like RawDataRecorder into a temporary file of raw samples, and once the recording has
 * ended encodes them as MP3 (LAME, through its Java port) into the target.
 */
public class LameMp3Recorder extends RawDataRecorder {

    private static final int BIT_RATE = 64;

    protected RawDataChannel createChannel(IAudioSource source,
            IAudioTarget target, final OutputStream output,
            TargetDataLine line) throws IOException {
        // One file per channel; encode() deletes it whether encoding succeeds or fails.
        final File rawFile = File.createTempFile("record", ".raw"); //$NON-NLS-1$ //$NON-NLS-2$
        return new RawDataChannel(this, source, target, line,
                new BufferedOutputStream(new FileOutputStream(rawFile))) {
            protected void encode() throws Exception {
                LameEncoder encoder = new LameEncoder(getFormat(), BIT_RATE,
                        MONO ? LameEncoder.CHANNEL_MODE_MONO
                                : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                        LameEncoder.QUALITY_MIDDLE, false);
                byte[] pcm = new byte[encoder.getPCMBufferSize()];
                byte[] mp3 = new byte[encoder.getMP3BufferSize()];
                OutputStream out = new BufferedOutputStream(output);
                try (InputStream in = new FileInputStream(rawFile)) {
                    int read;
                    // readNBytes fills the whole buffer except at end of file, so only the last
                    // chunk is short, and a result of 0 ends the loop.
                    while ((read = in.readNBytes(pcm, 0, pcm.length)) > 0)
                        out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                    // Without encodeFinish, the frames still held inside the encoder would be
                    // lost.
                    out.write(mp3, 0, encoder.encodeFinish(mp3));
                } finally {
                    encoder.close();
                    // Closing the buffered stream also closes the target's output.
                    out.close();
                    rawFile.delete();
                }
            }
        };
    }

}
