/*
 * Shows the task tree on a FigureCanvas with one thin, draggable split bar per column. Each bar
 * stands at the running sum of the column widths held in the shared TaskTreeWidthsSupport.
 * Dragging a bar sets that column's width in the support. The support then fires a property change
 * back to this viewer, which re-reads the widths and lays out the canvas again. When the support's
 * entries are replaced, the items listener disposes and rebuilds the bars. Both listeners are
 * registered in the constructor and removed when the canvas is disposed.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Viewport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.gef.part.IRootPart;
import org.fenbevo.ui.gantt2.gefext.GraphicalViewer2;

public class TaskTreeViewer extends GraphicalViewer2
        implements PropertyChangeListener {

    public static final Object LAYER_BACKGROUND_LINE = "org.fenbevo.ui.gantt.layer.backgroundLine"; //$NON-NLS-1$

    public static final Object LAYER_BACKGROUND_ITEM = "org.fenbevo.ui.gantt.layer.backgroundItem"; //$NON-NLS-1$

    private TaskTreeWidthsSupport widthsSupport;

    private GanttViewer ganttViewer;

    private SplitBar[] splits;

    private PropertyChangeListener itemsChangeListener;

    /**
     * Height given to every split bar. Setting it re-runs the layout only when the value actually
     * changes.
     */
    private int height;

    public void setHeight(int height) {
        if (height != this.height) {
            this.height = height;
            getCanvas().layout();
        }
    }

    /**
     * Puts bar i at x = sum of widths 0..i minus the horizontal scroll offset. With widths 200 and
     * 80, bar 0 sits at x 200 and bar 1 at x 280; scrolled right by 50, they sit at 150 and 230.
     */
    private class SplitsLayout extends Layout {

        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint,
                boolean flushCache) {
            return composite.computeSize(wHint, hHint, flushCache);
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            FigureCanvas canvas = (FigureCanvas) composite;

            Viewport viewport = canvas.getViewport();
            org.eclipse.draw2d.geometry.Point origin = new org.eclipse.draw2d.geometry.Point();
            if (viewport != null) {
                origin = viewport.getViewLocation();
            }
            int y = composite.getClientArea().y;
            for (int i = 0; i < splits.length; i++) {
                splits[i].getControl().setBounds(
                        widthsSupport.sum(i) - origin.x, y, 1, height);
            }

            // Once the bars have moved, the viewport's figure tree is invalidated and validated
            // again so the figures under them are laid out anew.
            viewport.invalidateTree();
            viewport.validate();
        }

    }

    /**
     * A one-pixel-wide composite that acts as a column divider. A press-drag-release on it changes
     * the width of the column it closes.
     */
    private class SplitBar implements Listener {

        private Control control;

        /**
         * Null when no drag is in progress, so mouse moves without a preceding press are ignored.
         */
        private Point start = null;

        private int width;

        private int startWidth;

        public SplitBar(Composite parent, int style) {
            this.control = new Composite(parent, style);
            hook(control);
        }

        public Control getControl() {
            return this.control;
        }

        private void hook(Control control) {
            control.setCursor(
                    control.getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
            control.addListener(SWT.MouseDown, this);
            control.addListener(SWT.MouseMove, this);
            control.addListener(SWT.MouseUp, this);
        }

        @Override
        public void handleEvent(Event event) {
            switch (event.type) {
            case SWT.MouseDown:
                handleMouseDown(event);
                break;
            case SWT.MouseUp:
                handleMouseUp(event);
                break;
            case SWT.MouseMove:
                handleMouseMove(event);
                break;
            }
        }

        private void handleMouseDown(Event e) {
            // Positions are taken in display coordinates because the bar itself moves during the
            // drag, which would shift coordinates relative to the bar.
            start = getCursorPosition(e);
            startWidth = width;
        }

        private void handleMouseUp(Event e) {
            start = null;
            startWidth = 0;
        }

        private void handleMouseMove(Event e) {
            if (start == null)
                return;

            Point p = getCursorPosition(e);
            // New width is the start width plus the horizontal drag distance, never less than 3.
            // Start 80 and drag 30 right gives 110; drag 100 left gives max(3, -20) = 3.
            setWidth(Math.max(3, p.x - start.x + startWidth));
            // Pushes every bar's width into the support; the support only fires for widths that
            // changed.
            refreshWidths();
        }

        private Point getCursorPosition(Event e) {
            return ((Control) e.widget).toDisplay(e.x, e.y);
        }

        public void setWidth(int width) {
            this.width = width;
        }

    }

    public TaskTreeViewer(TaskTreeWidthsSupport widthsSupport,
            GanttViewer viewer) {
        this.widthsSupport = widthsSupport;
        this.ganttViewer = viewer;
        setPartFactory(TaskTreePartFactory.DEFAULT);
        setRootPart(new TaskTreeRootPart());
        widthsSupport.addPropertyChangeListener(this);
        widthsSupport.addItemsChangeListener(getItemsChangeListener());
    }

    @Override
    protected Control internalCreateControl(Composite parent, int style) {
        FigureCanvas canvas = (FigureCanvas) super.internalCreateControl(parent,
                style);
        // Vertical scrolling is turned off, while the horizontal bar is always shown because the
        // columns can be wider than the view.
        canvas.setVerticalScrollBarVisibility(FigureCanvas.NEVER);
        canvas.setHorizontalScrollBarVisibility(FigureCanvas.ALWAYS);
        addSplitBars(canvas);
        // A horizontal range change re-runs the split layout so the bars keep their place.
        canvas.getViewport().getHorizontalRangeModel()
                .addPropertyChangeListener(new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        canvas.layout();
                    }
                });
        // Unregisters both listeners from the shared support, which can outlive this canvas.
        canvas.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                widthsSupport.removePropertyChangeListener(TaskTreeViewer.this);
                widthsSupport.removeItemsChangeListener(getItemsChangeListener());
            }
        });
        return canvas;
    }

    /**
     * Returns no contents when there is no input or no factory. A TaskTreePartFactory also
     * receives the Gantt viewer; any other factory uses the plain createPart.
     */
    @Override
    protected IPart createContents(IRootPart root, Object input) {
        IPartFactory factory = getPartFactory();
        if (input == null || factory == null)
            return null;
        if (factory instanceof TaskTreePartFactory) {
            return ((TaskTreePartFactory) factory).createPart(root, input,
                    ganttViewer);
        }
        return factory.createPart(root, input);
    }

    /**
     * Gives the canvas focus, then sets the current input again, which rebuilds the contents from
     * it.
     */
    public void update() {
        getCanvas().forceFocus();
        setInput(getInput());
    }

    /**
     * Creates one bar per entry in the support, so the number of bars matches the number of
     * columns at the time of the call.
     */
    private void addSplitBars(FigureCanvas canvas) {
        this.splits = new SplitBar[widthsSupport.getSize()];
        canvas.setLayout(new SplitsLayout());
        for (int i = 0; i < splits.length; i++) {
            splits[i] = new SplitBar(canvas, SWT.NONE);
            splits[i].getControl().setBackground(Colors.split());
            splits[i].setWidth(widthsSupport.getWidth(i));
        }
    }

    private void refreshWidths() {
        for (int i = 0; i < splits.length; i++) {
            widthsSupport.setWidth(i, splits[i].width);
        }
    }

    public void refreshSplitWidths() {
        for (int i = 0; i < splits.length; i++) {
            splits[i].setWidth(widthsSupport.getWidth(i));
        }
    }

    /**
     * Called by the support after a single column width changes. The canvas check covers calls
     * that arrive before the control is created or after it is disposed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        refreshSplitWidths();
        if (getCanvas() != null && !getCanvas().isDisposed())
            getCanvas().layout();
    }

    /**
     * Disposes every child control of the canvas, not just the split bars. It then rebuilds the
     * bars for the new entry count, refreshes the contents and lays them out.
     */
    private void update2() {
        Control[] children = getCanvas().getChildren();
        for (Control child : children)
            child.dispose();
        addSplitBars(getCanvas());
        update();
        getCanvas().layout();
    }

    public TaskTreeWidthsSupport getWidthsSupport() {
        return widthsSupport;
    }

    /**
     * Created lazily and then reused, so the same instance passed to addItemsChangeListener is the
     * one removed on dispose.
     */
    public PropertyChangeListener getItemsChangeListener() {
        if (itemsChangeListener == null) {
            itemsChangeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    update2();
                }
            };
        }
        return itemsChangeListener;
    }
}
