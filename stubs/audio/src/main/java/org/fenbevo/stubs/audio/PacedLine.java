// Device stand-in: a sound card's capture and output line, for machines without one.
package org.fenbevo.stubs.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Moves bytes at the pace of real time while it runs. As a capture line it reads them from a
 * sound file, converted to the line's format, and gives silence after the file's end; as an
 * output line it discards them. A read or write waits for its bytes, and returns early with what
 * it moved once the line stops or closes.
 */
public class PacedLine extends LineBase implements TargetDataLine, SourceDataLine {

    private final Line.Info info;

    private final File file;

    private InputStream input;

    private AudioFormat format;

    private int bufferSize;

    private boolean open = false;

    private boolean running = false;

    private long frames = 0;

    private long startFrames;

    private long startNanos;

    public PacedLine(Line.Info info, File file) {
        this.info = info;
        this.file = file;
    }

    public synchronized void open(AudioFormat format, int bufferSize)
            throws LineUnavailableException {
        if (file != null) {
            try {
                input = AudioSystem.getAudioInputStream(format,
                        AudioSystem.getAudioInputStream(file));
            } catch (Exception e) {
                throw new LineUnavailableException(e.toString());
            }
        }
        this.format = format;
        int halfSecond = format.getFrameSize() * (int) format.getFrameRate() / 2;
        this.bufferSize = bufferSize > 0 ? bufferSize : halfSecond;
        open = true;
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() throws LineUnavailableException {
        open(((DataLine.Info) info).getFormats()[0]);
    }

    public synchronized void close() {
        open = false;
        running = false;
        notifyAll();
        try {
            if (input != null)
                input.close();
        } catch (IOException e) {
        }
    }

    public synchronized void start() {
        if (open && !running) {
            running = true;
            startFrames = frames;
            startNanos = System.nanoTime();
        }
    }

    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    /**
     * Frames that real time allows to move now.
     */
    private long due() {
        if (!running)
            return 0;
        long elapsed = System.nanoTime() - startNanos;
        return startFrames + (long) (elapsed / 1e9 * format.getFrameRate()) - frames;
    }

    private synchronized int move(byte[] b, int off, int len, boolean read) {
        int frameSize = format.getFrameSize();
        int done = 0;
        // Java Sound's read and write throw IllegalArgumentException when the length is not a
        // whole number of frames, but this stub drops the partial frame and moves fewer bytes.
        len -= len % frameSize;
        while (done < len && running) {
            int count = (int) Math.min(due() * frameSize, len - done);
            if (count <= 0) {
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            if (read) {
                int n = 0;
                try {
                    n = input.readNBytes(b, off + done, count);
                } catch (IOException e) {
                }
                java.util.Arrays.fill(b, off + done + n, off + done + count, (byte) 0);
            }
            done += count;
            frames += count / frameSize;
        }
        return done;
    }

    public int read(byte[] b, int off, int len) {
        return move(b, off, len, true);
    }

    public int write(byte[] b, int off, int len) {
        return move(b, off, len, false);
    }

    /**
     * drain returns at once, whereas a Java Sound line blocks until its queued data has been
     * played out; write here keeps nothing queued.
     */
    public void drain() {
    }

    /**
     * flush has nothing to discard, since neither read nor write here holds bytes in a buffer
     * between calls.
     */
    public void flush() {
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return isRunning();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public synchronized int available() {
        return (int) Math.min(bufferSize, Math.max(0, due() * format.getFrameSize()));
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public synchronized long getLongFramePosition() {
        return frames;
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
    }

}
