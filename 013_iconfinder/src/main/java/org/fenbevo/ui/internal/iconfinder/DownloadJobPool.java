/*
 * Runs download jobs through a queue so that at most five run at once. scheduleDownloadJob queues
 * a task and tries to start one. Each finished job runs its onFinish callback, frees its slot and
 * starts the next waiting task, so the queue drains as jobs finish. runningJobCount is guarded by
 * the pool's monitor, while the concurrent queue is used without it.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.fenbevo.ui.io.DownloadJob;

public class DownloadJobPool {

    private static boolean DEBUG = IconfinderActivator
            .getDebugOption("/debug/downloadpool"); //$NON-NLS-1$

    private static class DownloadTask {
        final DownloadJob job;
        final Runnable onFinish;

        public DownloadTask(DownloadJob job, Runnable onFinish) {
            this.job = job;
            this.onFinish = onFinish;
        }
    }

    private static final int DEFAULT_RETRY_NUM = 0;

    private static final int DEFAULT_RUNNING_MAX_NUM = 5;

    private Queue<DownloadTask> waitingJobs = new ConcurrentLinkedQueue<DownloadTask>();

    /**
     * Counts tasks that have started and not yet finished; it is only read or changed under the
     * pool's lock.
     */
    private int runningJobCount = 0;

    public void scheduleDownloadJob(DownloadJob job, Runnable onFinish) {
        waitingJobs.offer(new DownloadTask(job, onFinish));
        scheduleNext();
    }

    /**
     * Drops only tasks that have not started; running jobs continue and their callbacks still run.
     */
    public void cancelRemaining() {
        waitingJobs.clear();
    }

    /**
     * Starts at most one task per call. For example, with 5 jobs running, a sixth
     * scheduleDownloadJob leaves its task queued; when one job finishes, the count drops to 4 and
     * that job's listener calls here to start the queued task.
     */
    private void scheduleNext() {
        final DownloadTask task;
        synchronized (this) {
            if (runningJobCount >= DEFAULT_RUNNING_MAX_NUM)
                return;
            task = waitingJobs.poll();
            if (task == null)
                return;
            ++runningJobCount;
        }
        // Started outside the lock, which the listeners of finishing jobs take. A job that fails
        // to start gives its slot back.
        try {
            startDownloadJob(task.job, task.onFinish);
        } catch (Throwable e) {
            IconfinderActivator.log(e,
                    "Error occurred while downloading"); //$NON-NLS-1$
            synchronized (this) {
                --runningJobCount;
            }
        }
    }

    private void startDownloadJob(final DownloadJob job, final Runnable onFinish) {
        // A one-element array, so the anonymous listener can update the count.
        final int[] retryCount = new int[] { 0 };
        job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                super.done(event);

                int status = event.getJob().getResult().getSeverity();
                if (status == IStatus.OK || status == IStatus.CANCEL) {
                    if (DEBUG) {
                        if (status == IStatus.OK)
                            System.out.println(
                                    "Download succeeded: " + job.getSourceURL()); //$NON-NLS-1$
                        else
                            System.out
                                    .println("Download canceled: " + job.getSourceURL()); //$NON-NLS-1$
                    }
                } else {
                    // With DEFAULT_RETRY_NUM at 0, ++retryCount gives 1, which is not below 0, so
                    // a failed job is not rescheduled and goes on to its callback.
                    if (++retryCount[0] < DEFAULT_RETRY_NUM) {
                        job.schedule();
                        if (DEBUG)
                            System.out
                                    .println("Retry failed download [try=" //$NON-NLS-1$
                                            + (retryCount[0] + 1) + "]: " //$NON-NLS-1$
                                            + job.getSourceURL());
                        return;
                    } else {
                        if (DEBUG)
                            System.out.println(
                                    "Download failed after 3 retries: " + job.getSourceURL()); //$NON-NLS-1$
                    }
                }
                // Exceptions from the callback are logged, and the finally block still frees the
                // slot and pulls the next task.
                try {
                    if (onFinish != null) {
                        try {
                            onFinish.run();
                        } catch (Throwable e) {
                            IconfinderActivator.log(e,
                                    "Error occurred while calling back on download finished: " //$NON-NLS-1$
                                            + job.getSourceURL());
                        }
                    }
                } finally {
                    synchronized (DownloadJobPool.this) {
                        --runningJobCount;
                    }
                    scheduleNext();
                }
            }
        });
        // The listener is attached before schedule, so a job that finishes at once still reports
        // done.
        job.schedule();
        if (DEBUG)
            System.out
                    .println("New download job start [try=" + (retryCount[0] + 1) + "]: " //$NON-NLS-1$ //$NON-NLS-2$
                            + job.getSourceURL()
                            + " -> " + job.getTargetPath()); //$NON-NLS-1$
    }
}
