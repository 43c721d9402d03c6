package org.fenbevo.tests.gallery;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.utils.E4Utils;

/**
 * Finds controls by type in a control tree and plays mouse and selection events on them, for the
 * tests of the icon search, clip art and resource parts.
 */
public class Widgets {

    public static <T extends Control> List<T> find(Control root, Class<T> type,
            Predicate<T> condition) {
        List<T> found = new ArrayList<T>();
        collect(root, type, condition, found);
        return found;
    }

    private static <T extends Control> void collect(Control control, Class<T> type,
            Predicate<T> condition, List<T> found) {
        if (type.isInstance(control) && condition.test(type.cast(control)))
            found.add(type.cast(control));
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren())
                collect(child, type, condition, found);
        }
    }

    /**
     * The first control of the type in the open shells that meets the condition, or null.
     */
    public static <T extends Control> T findInShells(Class<T> type, Predicate<T> condition) {
        for (Shell shell : Display.getCurrent().getShells()) {
            List<T> found = find(shell, type, condition);
            if (!found.isEmpty())
                return found.get(0);
        }
        return null;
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

    public static void select(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
    }

    /**
     * Runs the events until the condition holds, for at most the seconds.
     */
    public static boolean waitFor(BooleanSupplier condition, int seconds) {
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
