// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.fenbevo.core.io.IOutputTarget;

/**
 * An output target whose writes stop with OperationCanceledException once the monitor (may be
 * null) is cancelled.
 */
public class MonitoredOutputTarget implements IOutputTarget {

    private final IOutputTarget target;

    private final IProgressMonitor monitor;

    public MonitoredOutputTarget(IOutputTarget target, IProgressMonitor monitor) {
        this.target = target;
        this.monitor = monitor;
    }

    private void checkCanceled() {
        if (monitor != null && monitor.isCanceled())
            throw new OperationCanceledException();
    }

    public boolean isEntryAvaialble(String entryName) {
        return target.isEntryAvaialble(entryName);
    }

    @Deprecated
    public OutputStream getEntryStream(String entryName) {
        checkCanceled();
        return target.getEntryStream(entryName);
    }

    public OutputStream openEntryStream(String entryName) throws IOException {
        checkCanceled();
        return new FilterOutputStream(target.openEntryStream(entryName)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                checkCanceled();
                out.write(b, off, len);
            }
        };
    }

    public void setEntryTime(String entryName, long time) {
        target.setEntryTime(entryName, time);
    }

}
