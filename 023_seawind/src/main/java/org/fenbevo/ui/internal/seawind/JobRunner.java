package org.fenbevo.ui.internal.seawind;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs the sync engine's jobs one at a time (they share one scheduling rule) and in one family,
 * so that they can be joined or cancelled together. While off, it makes no jobs.
 */
public class JobRunner {

    private final ISchedulingRule mutex = new ISchedulingRule() {
        public boolean contains(ISchedulingRule rule) {
            return rule == this;
        }

        public boolean isConflicting(ISchedulingRule rule) {
            return rule == this;
        }
    };

    private final Object family = new Object();

    /**
     * 0: nothing is logged; 2: each job's start and end.
     */
    private final int logLevel;

    private boolean debugging = false;

    private boolean on = false;

    public JobRunner(int logLevel) {
        this.logLevel = logLevel;
    }

    public void debug() {
        this.debugging = true;
    }

    public synchronized void on(boolean on) {
        this.on = on;
    }

    public Object getFamily() {
        return family;
    }

    /**
     * Makes the job and schedules it at once.
     */
    public void run(String jobName, boolean system, IRunnableWithProgress runnable) {
        Job job = make(jobName, system, runnable);
        if (job != null)
            job.schedule();
    }

    /**
     * @param system
     *            whether the job is a system job (start-up, sign-in and scheduled syncs), hidden
     *            from the progress view; a sync the user asked for is not
     * @return the unscheduled job, or null while the runner is off
     */
    public synchronized Job make(final String jobName, boolean system,
            final IRunnableWithProgress runnable) {
        if (!on)
            return null;
        Job job = new Job(jobName) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                log("[JOB] start: " + jobName); //$NON-NLS-1$
                try {
                    runnable.run(monitor);
                } catch (InvocationTargetException e) {
                    return new Status(IStatus.ERROR, SeawindUIPlugin.PLUGIN_ID, jobName,
                            e.getTargetException());
                } catch (InterruptedException e) {
                    return Status.CANCEL_STATUS;
                } finally {
                    log("[JOB] end: " + jobName); //$NON-NLS-1$
                }
                return Status.OK_STATUS;
            }

            @Override
            public boolean belongsTo(Object jobFamily) {
                return jobFamily == family;
            }
        };
        job.setSystem(system);
        job.setRule(mutex);
        return job;
    }

    private void log(String message) {
        if (debugging && logLevel > 1)
            System.out.println(message);
    }

}
