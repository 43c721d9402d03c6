package org.fenbevo.tests.exports;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.tests.Workbench;

/**
 * Presses the buttons of a dialog, and runs a script in a modal dialog while the code under test
 * has it open.
 */
public class Widgets {

    public static Button button(Control root, String text) {
        for (Button button : Workbench.find(root, Button.class)) {
            if (text.equals(button.getText()))
                return button;
        }
        return null;
    }

    public static void press(Control root, String text) {
        button(root, text).notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Calls the action; once a window of the type is open meanwhile (a modal one, too) and the
     * events queued while it opened have run, runs the script on its shell and closes the window.
     * Looks no longer than the action runs. Throws what the script threw, else returns what the
     * action returned.
     */
    public static <T> T whenOpen(final Class<?> windowType, final Consumer<Shell> script,
            Callable<T> action) throws Exception {
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final boolean[] done = { false };
        final Display display = Display.getCurrent();
        display.timerExec(50, new Runnable() {
            public void run() {
                if (done[0])
                    return;
                for (final Shell shell : display.getShells()) {
                    if (windowType.isInstance(shell.getData()) && shell.isVisible()) {
                        display.asyncExec(() -> {
                            try {
                                script.accept(shell);
                            } catch (Throwable e) {
                                failure.set(e);
                            } finally {
                                if (!shell.isDisposed())
                                    ((Window) shell.getData()).close();
                            }
                        });
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
        T result;
        try {
            result = action.call();
        } finally {
            done[0] = true;
        }
        if (failure.get() instanceof Error)
            throw (Error) failure.get();
        if (failure.get() != null)
            throw (Exception) failure.get();
        return result;
    }

    /** Runs the display's events until the condition holds, for ten seconds at most. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch())
                Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

}
