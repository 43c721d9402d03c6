/*
 * Limits how many download jobs run at once and retries the ones that fail. Callers queue a job
 * with an optional callback, and scheduleNext starts queued jobs while fewer than four are
 * running. Each started job gets a listener that reschedules the same job after an error result,
 * so a job runs at most three times. When a job ends with OK or CANCEL, or on its last failure,
 * the listener runs the callback, frees the slot under the pool's monitor and starts the next
 * queued job.
 */
package org.fenbevo.core.internal.gallery;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.fenbevo.ui.internal.gallery.GalleryPlugin;
import org.fenbevo.ui.io.DownloadJob;

public class DownloadJobPool {

    /**
     * Pairs a job with the callback to run once it finally finishes; it waits in the queue until a
     * running slot is free.
     */
    private static class DownloadTask {
        final DownloadJob job;
        final Runnable onFinish;

        public DownloadTask(DownloadJob job, Runnable onFinish) {
            this.job = job;
            this.onFinish = onFinish;
        }
    }

    private static boolean DEBUG = GalleryPlugin
            .getDebugOption("/debug/downloadpool"); //$NON-NLS-1$


    /**
     * A concurrent queue, so offer in scheduleDownloadJob needs no lock; polling happens only
     * under this object's monitor together with the count check.
     */
    private Queue<DownloadTask> waitingJobs = new ConcurrentLinkedQueue<DownloadJobPool.DownloadTask>();
    /**
     * Guarded by this object's monitor; it counts started tasks that have not reached their final
     * outcome, and a job being retried still holds its slot.
     */
    private int runningJobCount = 0;

    public void scheduleDownloadJob(DownloadJob job, Runnable onFinish) {
        waitingJobs.offer(new DownloadTask(job, onFinish));
        scheduleNext();
    }

    private void scheduleNext() {
        DownloadTask task;
        synchronized (this) {
            // With four tasks running, poll is skipped and the task stays queued until a finishing
            // job decrements the count and calls scheduleNext again.
            task = runningJobCount < 4 ? waitingJobs.poll() : null;
            if (task != null)
                ++runningJobCount;
        }
        // Started outside the lock, which the listeners of finishing jobs take.
        if (task != null)
            startDownloadJob(task.job, task.onFinish);
    }

    private void startDownloadJob(DownloadJob job, Runnable onFinish) {
        // A one-element array so the anonymous listener can update the failure count; the count
        // lives across reschedules because the same listener stays attached.
        final int[] retryCount = new int[1];
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                super.done(event);
                // The severity of the finished run decides the path: OK and CANCEL end the task,
                // and any other severity counts as a failure.
                int status = event.getJob().getResult().getSeverity();
                if (status == IStatus.OK || status == IStatus.CANCEL) {
                    if (DEBUG) {
                        if (status == IStatus.OK) {
                            System.out
                                    .println("Download succeeded: " + job.getSourceURL()); //$NON-NLS-1$
                        } else {
                            System.out
                                    .println("Download canceled: " + job.getSourceURL()); //$NON-NLS-1$
                        }
                    }
                } else if (++retryCount[0] < 3) {
                    job.schedule();
                    if (DEBUG) {
                        System.out
                                .println("Retry failed download [try=" + (retryCount[0] + 1) + "]: " + job.getSourceURL());//$NON-NLS-1$//$NON-NLS-2$
                    }
                    // Returning here skips the callback and the slot release, so the slot stays
                    // taken while the job runs again.
                    return;//Just retry
                } else {
                    if (DEBUG) {
                        System.out
                                .println("Download failed after 3 retries: " + job.getSourceURL()); //$NON-NLS-1$
                    }
                }

                // The finally block releases the slot and pulls the next task even if the callback
                // throws something the inner catch does not handle.
                try {
                    if (onFinish != null) {
                        try {
                            onFinish.run();
                        } catch (Throwable e) {
                            GalleryPlugin
                                    .log(e,
                                            "Error occurred while calling back on download finished: " //$NON-NLS-1$
                                                    + job.getSourceURL());
                        }
                    }
                } finally {
                    // The count is decremented in its own synchronized block, because scheduleNext
                    // takes the same monitor again.
                    synchronized (DownloadJobPool.this) {
                        --runningJobCount;
                    }
                    scheduleNext();
                }
            }
        });
        // The listener is attached before scheduling, so the job's first completion reaches it.
        job.schedule();
        if (DEBUG) {
            System.out.println("New download job start [try=" //$NON-NLS-1$
                    + (retryCount[0] + 1) + "]: " //$NON-NLS-1$
                    + job.getSourceURL() + " -> " + job.getTargetPath()); //$NON-NLS-1$
        }
    }


}
