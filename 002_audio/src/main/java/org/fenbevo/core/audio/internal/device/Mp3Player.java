/*
 * Plays MP3 data on a thread of its own for each channel. The channel's constructor reads the
 * first frame to learn the sample rate, channel count and length, opens and starts a
 * SourceDataLine, then starts a thread on run(). That thread decodes one frame at a time, writes
 * its samples to the line and reports the running time after each frame. jumpTo only stores a
 * requested fraction, which the thread turns into a seek before its next frame. The thread closes
 * the bitstream and the line itself when it leaves.
 */
package org.fenbevo.core.audio.internal.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.audio.IAudioChannel;
import org.fenbevo.core.audio.IAudioSource;
import org.fenbevo.core.audio.IAudioTarget;
import org.fenbevo.core.audio.device.AudioChannelBase;
import org.fenbevo.core.audio.device.AudioDeviceBase;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Plays MP3 data through Java Sound, decoded by JavaLayer. The channel reports the time played
 * and the whole duration, and can jump to a fraction of it.
 */
public class Mp3Player extends AudioDeviceBase {

    private static class PlaybackChannel extends AudioChannelBase
            implements Runnable {

        private Bitstream bitstream;

        private Decoder decoder = new Decoder();

        private SourceDataLine line;

        private long duration;

        private double time = 0;

        /**
         * Negative means no jump is pending. jumpTo writes it from any thread and seek resets it,
         * so volatile makes the playback thread see the latest request.
         */
        private volatile double jumpRate = -1;

        PlaybackChannel(Mp3Player device, IAudioSource source)
                throws Exception {
            super(device, source, null);
            bitstream = new Bitstream(source.openInputStream());
            try {
                Header header = bitstream.readFrame();
                if (header == null)
                    throw new IllegalArgumentException("no MP3 frame"); //$NON-NLS-1$
                // Puts the inspected frame back so that run() also decodes and plays it.
                bitstream.unreadFrame();
                duration = (long) header.total_ms((int) source.getSize());
                // 16-bit signed little-endian PCM, matching the byte order play() writes; mono
                // only for a single-channel stream.
                AudioFormat format = new AudioFormat(header.frequency(), 16,
                        header.mode() == Header.SINGLE_CHANNEL ? 1 : 2, true,
                        false);
                line = AudioSystem.getSourceDataLine(format);
                line.open(format);
                line.start();
            } catch (Exception e) {
                // Setup failed, so no thread will ever close the stream; the exception goes on to
                // the caller of openChannel.
                bitstream.close();
                throw e;
            }
            new Thread(this, "Play MP3 Audio").start(); //$NON-NLS-1$
        }

        public void run() {
            try {
                Header header;
                while (isOpen()) {
                    // Turns the fraction into milliseconds: a jump to 0.5 of a 200000 ms file
                    // seeks to 100000 ms.
                    if (jumpRate >= 0)
                        seek(jumpRate * duration);
                    if ((header = bitstream.readFrame()) == null)
                        break;
                    play((SampleBuffer) decoder.decodeFrame(header, bitstream));
                    time += header.ms_per_frame();
                    bitstream.closeFrame();
                    AudioValues values = new AudioValues();
                    values.time = (long) time;
                    values.duration = duration;
                    fireValueChanged(values);
                }
                // Only a stream that ended by itself waits for the line to play out its buffer;
                // after close() the remaining audio is dropped.
                if (isOpen())
                    line.drain();
                close();
            } catch (Exception e) {
                handleError(e);
            }
            // A separate try, so the line is still closed when closing the bitstream fails.
            try {
                bitstream.close();
            } catch (Exception e) {
                handleError(e);
            }
            line.close();
        }

        /**
         * Starts again from the beginning when the position lies behind, then skips frames until
         * it is reached. A new decoder holds no data of the frames skipped.
         */
        private void seek(double position) throws Exception {
            jumpRate = -1;
            if (position < time) {
                bitstream.close();
                bitstream = new Bitstream(getSource().openInputStream());
                time = 0;
            }
            line.flush();
            decoder = new Decoder();
            Header header;
            // Skipping stops within a millisecond of the target. With 26 ms frames and a target of
            // 100 ms, the loop reads on at 78 ms because 79 < 100, and stops at 104 ms.
            while (time + 1 < position
                    && (header = bitstream.readFrame()) != null) {
                time += header.ms_per_frame();
                bitstream.closeFrame();
            }
        }

        private void play(SampleBuffer samples) {
            short[] buffer = samples.getBuffer();
            byte[] data = new byte[samples.getBufferLength() * 2];
            for (int i = 0; i < samples.getBufferLength(); i++) {
                // Low byte first, then high byte, for the little-endian format the line was opened
                // with.
                data[2 * i] = (byte) buffer[i];
                data[2 * i + 1] = (byte) (buffer[i] >> 8);
            }
            line.write(data, 0, data.length);
        }

        public synchronized void close() throws Exception {
            // The isOpen check makes stopping and fireStopped happen once, even when the playback
            // thread and a caller both close.
            if (isOpen()) {
                super.close();
                line.stop();
                line.flush();
                fireStopped();
            }
        }

        public void jumpTo(double rate) {
            // Clamps to 0..1, so a rate of 1.7 jumps to the end.
            jumpRate = Math.max(0, Math.min(1, rate));
        }
    }

    public boolean isAvailable() {
        return super.isAvailable() && AudioSystem
                .isLineSupported(new Line.Info(SourceDataLine.class));
    }

    public IAudioChannel openChannel(IAudioSource source, IAudioTarget target)
            throws Exception {
        if (source == null)
            throw new IllegalArgumentException("audio source is null"); //$NON-NLS-1$
        return new PlaybackChannel(this, source);
    }

}
