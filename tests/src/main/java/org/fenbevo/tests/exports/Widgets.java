package org.fenbevo.tests.exports;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Finds the widgets of a dialog, presses its buttons, and runs a script in a modal dialog while
 * the code under test has it open.
 */
public class Widgets {

    public static <T extends Control> List<T> find(Control root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren())
                found.addAll(find(child, type));
        }
        return found;
    }

    public static Button button(Control root, String text) {
        for (Button button : find(root, Button.class)) {
            if (text.equals(button.getText()))
                return button;
        }
        return null;
    }

    public static void press(Control root, String text) {
        button(root, text).notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Once a window of the type is open and the events queued while it opened have run, runs the
     * script on its shell and closes the window; looks for ten seconds. The result holds what the
     * script threw.
     */
    public static AtomicReference<Throwable> whenOpen(final Class<?> windowType,
            final Consumer<Shell> script) {
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final Display display = Display.getCurrent();
        final long end = System.currentTimeMillis() + 10000;
        display.timerExec(50, new Runnable() {
            public void run() {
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
                if (System.currentTimeMillis() < end)
                    display.timerExec(50, this);
            }
        });
        return failure;
    }

    public static void rethrow(AtomicReference<Throwable> failure) throws Throwable {
        if (failure.get() != null)
            throw failure.get();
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
