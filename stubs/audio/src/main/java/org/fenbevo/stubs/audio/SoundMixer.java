// Device stand-in: a sound card's mixer, for machines without one.
package org.fenbevo.stubs.audio;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Offers 16-bit PCM lines of any rate: output lines always, a capture line only while the system
 * property org.fenbevo.audio.capture names an existing sound file.
 */
public class SoundMixer extends LineBase implements Mixer {

    public static final String CAPTURE_FILE = "org.fenbevo.audio.capture"; //$NON-NLS-1$

    private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, false) };

    private static final Line.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static final Line.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private final Mixer.Info info = new Mixer.Info("Sound file", "FenbeVo", //$NON-NLS-1$ //$NON-NLS-2$
            "Capture from a sound file, output to nothing", "1.0") { //$NON-NLS-1$ //$NON-NLS-2$
    };

    private static File getCaptureFile() {
        String path = System.getProperty(CAPTURE_FILE);
        return path == null || !new File(path).isFile() ? null : new File(path);
    }

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { SOURCE };
    }

    public Line.Info[] getTargetLineInfo() {
        return getCaptureFile() == null ? new Line.Info[0] : new Line.Info[] { TARGET };
    }

    public Line.Info[] getSourceLineInfo(Line.Info request) {
        return request.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info request) {
        return getTargetLineInfo().length > 0 && request.matches(TARGET) ? getTargetLineInfo()
                : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info request) {
        return getSourceLineInfo(request).length + getTargetLineInfo(request).length > 0;
    }

    public Line getLine(Line.Info request) throws LineUnavailableException {
        if (getSourceLineInfo(request).length > 0)
            return new PacedLine(SOURCE, null);
        if (getTargetLineInfo(request).length > 0)
            return new PacedLine(TARGET, getCaptureFile());
        throw new IllegalArgumentException("unsupported line " + request); //$NON-NLS-1$
    }

    public int getMaxLines(Line.Info request) {
        return isLineSupported(request) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Lines handed out by getLine are never recorded, so this returns no lines even while some are
     * open, unlike a Java Sound mixer, which lists its open source lines.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException();
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * open and close do nothing and isOpen always reports true, whereas a Java Sound mixer counts
     * as closed until it is opened.
     */
    public void open() {
    }

    public void close() {
    }

    public boolean isOpen() {
        return true;
    }

}
