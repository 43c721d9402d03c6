/*
 * Eclipse application that records from the recorder registered under a fixed id for five seconds,
 * then stops the session. The output file is placed in the user's home directory and named by the
 * first application argument. The checks use assert, so they run only when JVM assertions are
 * enabled.
 */
package org.fenbevo.core.audio.tests;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.fenbevo.core.audio.CoreAudio;
import org.fenbevo.core.audio.CoreAudioClient;
import org.fenbevo.core.audio.FileAudioTarget;
import org.fenbevo.core.audio.ICoreAudioClient;
import org.fenbevo.core.audio.internal.device.RawDataRecorder;

public class RecordTestApplication implements IApplication {

    private static final String LAME_RECORDER_ID = "org.fenbevo.audio.recorder.lamemp3"; //$NON-NLS-1$

    /*
     * 
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    public Object start(IApplicationContext context) throws Exception {

        boolean debug = false;
        RawDataRecorder.DEBUG = debug;

        // Throws ArrayIndexOutOfBoundsException when no argument is given.
        String targetFileName = Platform.getApplicationArgs()[0];
        File targetFile = new File(System.getProperty("user.home"), //$NON-NLS-1$
                targetFileName);

        // For Lame Recorder
        assert (CoreAudio.getService().isDeviceAvailable(LAME_RECORDER_ID));
        // The client has a null source; only the recorder id and the file target drive the
        // session.
        ICoreAudioClient client = new CoreAudioClient(LAME_RECORDER_ID, null,
                new FileAudioTarget(targetFile));
        String sessionId = CoreAudio.getService().start(client);

        assert (sessionId != null);
        System.out.println("start recording for 5 seconds.....");

        // Sleeps one second per pass; an interrupt ends recording early.
        for (int i = 0; i < 5; ++i) {
            assert (CoreAudio.getService().isSessionActive(sessionId));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            System.out.println("recording: " + (i + 1) + "s");
        }

        System.out.println("about to stop recording");

        assert (CoreAudio.getService().isSessionActive(sessionId));
        // stop() must make the session inactive and leave the target file present, as the asserts
        // that follow check.
        CoreAudio.getService().stop(sessionId);
        assert (!CoreAudio.getService().isSessionActive(sessionId));

        System.out.println("recording stopped");

        assert (targetFile.exists());
        System.out
                .println("Successfully recorded to " + targetFile.getAbsolutePath()); //$NON-NLS-1$

        return EXIT_OK;
    }

    /*
     * 
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop() {
        // nothing to do
    }

}
