/*
 * Records raw audio from a Java Sound TargetDataLine on a background thread, writing each chunk
 * read to an output stream and reporting a level, line position and elapsed time for that chunk.
 * open() starts the thread and polls until run() has begun. run() then reads until close() sets
 * the stop flag or dispose() sets the disposed flag. On a normal end it releases the line and
 * stream, tells the owning recorder the channel is gone, and calls the encode() hook. close()
 * waits for run() to set done before it fires the stop event, while dispose() tears down without
 * waiting or firing.
 */
package org.fenbevo.core.audio.internal.device;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.TargetDataLine;

import org.fenbevo.core.audio.AudioValues;
import org.fenbevo.core.audio.IAudioDevice;
import org.fenbevo.core.audio.IAudioSource;
import org.fenbevo.core.audio.IAudioTarget;
import org.fenbevo.core.audio.device.AudioChannelBase;

public class RawDataChannel extends AudioChannelBase implements Runnable {

    private static final boolean DEBUG = RawDataRecorder.DEBUG;

    private TargetDataLine line;
    private OutputStream output;

    /**
     * Set by close() and read by the record loop; volatile so the other thread sees the change.
     */
    private volatile boolean stopped = false;

    private volatile boolean disposed = false;

    /**
     * Wall-clock start in ms, set by open(); -1 means not yet set, and createValues() then sets it
     * on the first chunk.
     */
    private long start = -1;

    /**
     * Set first thing in run(); open() polls it to know the thread is running.
     */
    private volatile boolean started = false;

    /**
     * Set by run() as its last step; close() polls it so the stop event follows all cleanup and
     * encoding.
     */
    private volatile boolean done = false;

    public RawDataChannel(IAudioDevice device, IAudioSource source,
            IAudioTarget target, TargetDataLine line, OutputStream output) {
        super(device, source, target);
        this.line = line;
        this.output = output;
    }

    /**
     * Polls in 2 ms steps, so the caller returns only after run() has begun. An interrupt ends the
     * wait early.
     */
    synchronized void open() {
        this.start = System.currentTimeMillis();
        started = false;
        if (DEBUG)
            System.out.println("[RawDataChannel] Create record thread and start it"); //$NON-NLS-1$
        Thread thread = new Thread(this, getJobName());
        thread.start();
        if (DEBUG)
            System.out.println("[RawDataChannel] Wait until the thread started"); //$NON-NLS-1$
        while (!started) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (DEBUG)
            System.out.println("[RawDataChannel] The thread started"); //$NON-NLS-1$
    }

    protected String getJobName() {
        return "Record Raw Audio Data"; //$NON-NLS-1$
    }

    public boolean isOpen() {
        // Open only when both the base channel and the underlying line report open.
        if (super.isOpen() && line.isOpen())
            return true;
        return false;
    }

    public boolean isRunning() {
        if (super.isRunning() && line.isRunning())
            return true;
        return false;
    }

    /**
     * When open, signals the thread, then polls every 20 ms until run() sets done or the channel
     * is disposed. When not open, it only detaches from the recorder.
     */
    public synchronized void close() throws Exception {
        if (isOpen()) {
            if (DEBUG)
                System.out.println("[RawDataChannel] Mark thread stop"); //$NON-NLS-1$
            stopped = true;
            // Stopping the line ends a read that waits for data. The stop event follows only
            // once the record thread has flushed, closed and encoded the output.
            line.stop();
            while (!done && !disposed) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Marks the channel finished even if the wait above ended by interrupt.
            done = true;
            if (!disposed) {
                fireStopped();
            }
        } else {
            ((RawDataRecorder) getDevice()).channelClosed(this);
            done = true;
        }
        super.close();
    }

    /**
     * Setting disposed makes run() leave its loop and skip its own release, error handling and
     * encoding; the release happens here instead, and exceptions from the base close are
     * swallowed.
     */
    synchronized void dispose() {
        disposed = true;
        ((RawDataRecorder) getDevice()).channelClosed(this);
        try {
            super.close();
        } catch (Throwable e) {
        }
        release();
    }

    public void run() {
        started = true;
        if (DEBUG)
            System.out.println("[RawDataChannel] Record Thread Started"); //$NON-NLS-1$

        // started is already true, so open() still returns when the line was closed before the
        // thread ran.
        if (!line.isOpen())
            return;

        // Each read asks for a fifth of the line's buffer; e.g. an 8820-byte buffer gives
        // 1764-byte reads.
        byte[] data = new byte[line.getBufferSize() / 5];
        Throwable exception = null;
        line.start();
        try {
            while (!stopped && !disposed) {
                // Blocks until the array fills or the line is stopped, which is how close()
                // releases it; fewer bytes than requested may come back.
                int numBytesRead = line.read(data, 0, data.length);
                output.write(data, 0, numBytesRead);
                fireValueChanged(createValues(data, numBytesRead));
            }
        } catch (Throwable e) {
            exception = e;
        }

        if (DEBUG) {
            if (disposed)
                System.out.println("[RawDataChannel] Record Channel Disposed"); //$NON-NLS-1$
            else if (stopped)
                System.out.println("[RawDataChannel] Record Thread Stopped"); //$NON-NLS-1$
            else
                System.out
                        .println("[RawDataChannel] Error Occurred While Recording"); //$NON-NLS-1$
        }

        // An earlier read or write error takes precedence over an error from closing the stream.
        if (!disposed) {
            Throwable releaseException = release();
            if (exception == null)
                exception = releaseException;
        }
        ((RawDataRecorder) getDevice()).channelClosed(this);
        // On any error, encode() is skipped and the error goes to handleError(); encode() runs
        // only after the stream has been flushed and closed.
        if (exception != null && !disposed) {
            if (DEBUG)
                exception.printStackTrace();
            handleError(exception);
        } else if (!disposed) {
            Throwable encodeException = null;
            try {
                encode();
            } catch (Throwable e) {
                encodeException = e;
                if (exception == null)
                    exception = encodeException;
            }
            if (encodeException != null) {
                if (DEBUG)
                    encodeException.printStackTrace();
                handleError(encodeException);
            }
        }
        done = true;
    }

    /**
     * Hook that subclasses can use to post-process the finished output; it runs on the record
     * thread before done is set.
     */
    protected void encode() throws Exception {
        // do nothing
    }

    /**
     * Stops and closes the line, then flushes and closes the stream; a stream IOException is
     * returned rather than thrown.
     */
    private Throwable release() {
        Throwable exception = null;

        if (line != null) {
            line.stop();
            line.close();
        }

        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (IOException e) {
                exception = e;
            }
        }
        return exception;
    }

    /**
     * time is the line position in ms, e.g. 2,500,000 µs gives 2500. duration is wall-clock ms
     * since start.
     */
    private AudioValues createValues(byte[] data, int num) {
        AudioValues values = new AudioValues();
        values.level = AudioUtils.calculateLevel(data, num);
        values.time = line.getMicrosecondPosition() / 1000;
        if (start < 0)
            start = System.currentTimeMillis();
        values.duration = System.currentTimeMillis() - start;
        return values;
    }

    public void jumpTo(double rate) {
        // do nothing
    }

}
