// Host stand-in: the sign-in layer (no sign-in service; no account is ever signed in).
package net.fenbevo.signin.internal;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * The sign-in plug-in; it runs the jobs of the sign-in layer.
 */
public class Activator {

    private static final Activator DEFAULT = new Activator();

    public static Activator getDefault() {
        return DEFAULT;
    }

    /**
     * @return an unscheduled job that runs the runnable (a system job when asked)
     */
    public Job createJob(String name, boolean system, final IRunnableWithProgress runnable) {
        Job job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    runnable.run(monitor);
                } catch (InvocationTargetException e) {
                    return new Status(IStatus.ERROR, "net.fenbevo.signin", e.getMessage(), //$NON-NLS-1$
                            e.getTargetException());
                } catch (InterruptedException e) {
                    return Status.CANCEL_STATUS;
                }
                return Status.OK_STATUS;
            }
        };
        job.setSystem(system);
        return job;
    }

}
