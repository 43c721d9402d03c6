package org.fenbevo.tests.exports;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.utils.E4Utils;

/**
 * Finds controls, presses the buttons of a dialog, plays mouse and selection events, and runs a
 * script in a modal dialog while the code under test has it open.
 */
public class Widgets {

    /** The control and its descendants of the type that meet the condition, in tree order. */
    public static <T> List<T> find(Control root, Class<T> type, Predicate<T> condition) {
        List<T> found = Workbench.find(root, type);
        found.removeIf(condition.negate());
        return found;
    }

    /**
     * The first control of the type in the open shells that meets the condition, or null.
     */
    public static <T> T findInShells(Class<T> type, Predicate<T> condition) {
        for (Shell shell : Display.getCurrent().getShells()) {
            List<T> found = find(shell, type, condition);
            if (!found.isEmpty())
                return found.get(0);
        }
        return null;
    }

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
     * Shows the page of the part as the part's menu item does.
     */
    public static MPart showPart(String command, String partId, String pageId) {
        E4Utils.showPart(command, Workbench.window(), partId, pageId, "org.fenbevo.ui.stack.right"); //$NON-NLS-1$
        Workbench.processEvents();
        return E4Utils.findPart(Workbench.window(), partId);
    }

    /**
     * Presses and releases the first mouse button at the point, with a double click when asked.
     */
    public static void click(Control control, int x, int y, boolean twice) {
        Event event = new Event();
        event.x = x;
        event.y = y;
        event.button = 1;
        event.count = 1;
        control.notifyListeners(SWT.MouseDown, event);
        control.notifyListeners(SWT.MouseUp, event);
        if (twice)
            control.notifyListeners(SWT.MouseDoubleClick, event);
        Workbench.processEvents();
    }

    /**
     * Clicks the middle of the index-th image drawn on the canvas (in the order of the figures).
     */
    public static void clickImage(FigureCanvas canvas, int index, boolean twice) {
        List<IFigure> images = new ArrayList<IFigure>();
        collectImages(canvas.getLightweightSystem().getRootFigure(), images);
        Point center = images.get(index).getBounds().getCenter();
        images.get(index).translateToAbsolute(center);
        click(canvas, center.x, center.y, twice);
    }

    private static void collectImages(IFigure figure, List<IFigure> images) {
        if (figure instanceof SizeableImageFigure)
            images.add(figure);
        for (Object child : figure.getChildren())
            collectImages((IFigure) child, images);
    }

    /**
     * Activates the link as the Enter key does.
     */
    public static void activate(Hyperlink link) {
        Event event = new Event();
        event.character = '\r';
        link.notifyListeners(SWT.KeyDown, event);
        Workbench.processEvents();
    }

    public static void select(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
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
    public static boolean waitUntil(BooleanSupplier condition) {
        return waitUntil(condition, 10);
    }

    /**
     * Runs the events until the condition holds, for at most the seconds.
     */
    public static boolean waitUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Display display = Display.getCurrent();
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> {
                });
                display.sleep();
            }
        }
        return true;
    }

}
