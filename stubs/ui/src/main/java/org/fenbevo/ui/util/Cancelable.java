// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.util;

/**
 * A runnable (for Display.timerExec and the like) whose job does not run once it is cancelled.
 */
public abstract class Cancelable implements Runnable, ICancelable {

    private volatile boolean canceled = false;

    public void cancel() {
        canceled = true;
    }

    public void run() {
        if (!canceled)
            doJob();
    }

    protected abstract void doJob();

}
