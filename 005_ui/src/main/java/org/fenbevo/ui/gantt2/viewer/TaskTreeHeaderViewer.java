/*
 * Renders the header row above a task tree's columns and lets the user resize and reorder those
 * columns. Column widths and order live in the shared TaskTreeWidthsSupport. Dragging an SWT split
 * control writes widths into it, and releasing a dragged column label rewrites its entry order.
 * Its change events come back through propertyChange and the items listener, which re-lay out or
 * rebuild the header. Labels and insertion markers are draw2d figures in two layers of a scrolling
 * viewport, while the splits and a mode toolbar are SWT children placed by SplitsLayout.
 * setGanttViewer must be called before createControl, because the toolbar action and the
 * properties listener read the viewer there.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.fenbevo.gef.draw2d.RotatableWrapLabel;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gantt.ChangeViewerModeAction;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;

public class TaskTreeHeaderViewer implements PropertyChangeListener {

    /**
     * Places the insertion markers: marker i is a 2-pixel strip from sum(i) - 4 to sum(i) - 2,
     * spanning the full header height, so each marker sits at a column boundary that
     * getInsertIndex can return.
     */
    private class FeedbackLayout extends AbstractHintLayout {

        /**
         * @see org.eclipse.draw2d.AbstractLayout#calculatePreferredSize(org.eclipse.draw2d.IFigure,
         *      int, int)
         */
        @Override
        protected org.eclipse.draw2d.geometry.Dimension calculatePreferredSize(
                IFigure container, int wHint, int hHint) {
            Dimension r = new Dimension();
            // Preferred width is the total over all columns, so the viewport can scroll across the
            // whole header; height is fixed.
            r.width = widthsSupport.sum();
            r.height = GanttViewer.DEFAULT_HEADER_HEIGHT;
            return r;
        }

        /**
         * @see org.eclipse.draw2d.LayoutManager#layout(org.eclipse.draw2d.IFigure)
         */
        @Override
        public void layout(IFigure container) {
            Rectangle clientArea = container.getClientArea();
            int left = clientArea.x;
            int top = clientArea.y;
            for (int i = 0; i < insertFeedbacks.length; i++) {
                Rectangle bounds = new Rectangle(
                        left + widthsSupport.sum(i) - 4, top, 2,
                        clientArea.height);
                insertFeedbacks[i].setBounds(bounds);
            }
        }

    }

    /**
     * Lays out the labels for columns 1 onward along the bottom of the header; column 0 has no
     * label because the toolbar occupies it.
     */
    private class HeaderLayout extends AbstractHintLayout {

        /**
         * @see org.eclipse.draw2d.AbstractLayout#calculatePreferredSize(org.eclipse.draw2d.IFigure,
         *      int, int)
         */
        @Override
        protected Dimension calculatePreferredSize(IFigure container, int wHint,
                int hHint) {
            Dimension r = new Dimension();
            r.width = widthsSupport.sum();
            r.height = GanttViewer.DEFAULT_HEADER_HEIGHT;
            return r;
        }

        public void layout(IFigure container) {
            Rectangle clientArea = container.getClientArea();
            int left = clientArea.x;
            int top = clientArea.y;
            // Every label takes the preferred height of the label for column 1, so this layout
            // needs at least two columns; labels sit 6 pixels above the bottom edge.
            int h = buttons[1].getPreferredSize().height;
            top = top + clientArea.height - h - 6;
            for (int i = 1; i < buttons.length; i++) {
                // Label i starts at sum(i - 1), the offset that split i - 1 is centred on, and is
                // one pixel narrower than its column, leaving a gap before the next split.
                buttons[i].setBounds(new Rectangle(
                        left + widthsSupport.sum(i - 1), top,
                        widthsSupport.getWidth(i) - 1, h));
            }
        }

    }

    /**
     * Draggable 5-pixel SWT divider for one column. It keeps its own copy of that column's width,
     * which a drag changes and refreshWidths then copies into widthsSupport.
     */
    private class SplitBar implements Listener {

        private Control control;

        /**
         * Display position of the mouse press; null when no drag is active, which makes mouse
         * moves ignored.
         */
        private org.eclipse.swt.graphics.Point start = null;

        public SplitBar(Composite parent, int style) {
            control = new Composite(parent, style);
            hook(control);
        }

        public Control getControl() {
            return control;
        }

        private void hook(Control control) {
            control.setCursor(control.getDisplay().getSystemCursor(
                    SWT.CURSOR_SIZEWE));
            control.addListener(SWT.Paint, this);
            control.addListener(SWT.MouseDown, this);
            control.addListener(SWT.MouseMove, this);
            control.addListener(SWT.MouseUp, this);
        }

        private int width;

        /**
         * Width at the moment of the press; during a drag the new width is this plus the
         * horizontal distance moved.
         */
        private int startWidth;

        public void handleEvent(Event event) {
            switch (event.type) {
            case SWT.MouseDown:
                handleMouseDown(event);
                break;
            case SWT.MouseMove:
                handleMouseMove(event);
                break;
            case SWT.MouseUp:
                handleMouseUp(event);
                break;
            case SWT.Paint:
                paintControl(event);
                break;
            }
        }

        private void paintControl(Event e) {
            Control control = ((Control) e.widget);
            org.eclipse.swt.graphics.Rectangle bounds = control.getBounds();
            // Bounds come in parent coordinates; zeroing x and y turns them into the control's own
            // area, which is filled with the background before the line is drawn at x = 2, the
            // middle of the 5-pixel bar.
            bounds.x = 0;
            bounds.y = 0;
            e.gc.fillRectangle(bounds);
            e.gc.drawLine(bounds.x + 2, bounds.y, bounds.x + 2, bounds.height);
        }

        private void handleMouseDown(Event e) {
            // Positions are taken in display coordinates because the layout moves the bar itself
            // while dragging, so positions relative to the bar would shift under the cursor.
            this.start = getCursorPosition(e);
            this.startWidth = width;
        }

        private void handleMouseUp(Event e) {
            this.start = null;
            this.startWidth = 0;
        }

        private void handleMouseMove(Event e) {
            if (this.start == null)
                return;
            org.eclipse.swt.graphics.Point point = getCursorPosition(e);
            int dx = point.x - this.start.x;
            // Widths never drop below 3 pixels: for example, startWidth 120 with the cursor moved
            // 40 pixels left gives 80, while moving 130 pixels left gives 3.
            setWidth(Math.max(3, dx + startWidth));
            // Pushes the widths of all splits, not only this one, into widthsSupport.
            refreshWidths();
        }

        private org.eclipse.swt.graphics.Point getCursorPosition(Event e) {
            Control control = ((Control) e.widget);
            return control.toDisplay(e.x, e.y);
        }

        public void setWidth(int width) {
            this.width = width;
        }

    }

    /**
     * Places the SWT children of the header canvas, subtracting the viewport's horizontal view
     * location so that they scroll together with the figures.
     */
    private class SplitsLayout extends Layout {

        @Override
        protected org.eclipse.swt.graphics.Point computeSize(Composite composite,
                int wHint, int hHint, boolean flushCache) {
            return composite.computeSize(wHint, hHint, flushCache);
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            Viewport viewport = ((FigureCanvas) composite).getViewport();
            Point viewLoc = new Point();
            if (viewport != null) {
                viewLoc = viewport.getViewLocation();
            }
            int y = composite.getClientArea().y;
            int h = composite.getClientArea().height;
            for (int i = 0; i < splits.length; i++) {
                // Split i is centred on offset sum(i) less the scroll position: its 5-pixel bar
                // starts 2 pixels to the left, so the line drawn at x = 2 falls on the boundary.
                splits[i].getControl().setBounds(
                        widthsSupport.sum(i) - viewLoc.x - 2, y, 5, h);
            }

            ToolBar toolbar = toolBarManager.getControl();
            org.eclipse.swt.graphics.Point p = toolbar.computeSize(-1, -1);
            org.eclipse.swt.graphics.Rectangle clientArea = composite
                    .getClientArea();
            int x;
            // When column 0 is narrower than the toolbar, the toolbar is right-aligned to column
            // 0's right edge and the part that does not fit runs off to the left. Otherwise it is
            // centred in column 0; for example, width 200 and a toolbar 80 wide with no scroll
            // gives x = 60. Only the centred case subtracts the scroll position.
            if (widthsSupport.getWidth(0) < p.x) {
                x = clientArea.x + (widthsSupport.getWidth(0) - p.x);
            } else {
                x = clientArea.x + (widthsSupport.getWidth(0) - p.x) / 2
                        - viewLoc.x;
            }
            // The bottom edge of the toolbar sits 3 pixels above the bottom of the client area.
            toolbar.setBounds(x, clientArea.y + clientArea.height - p.y - 3,
                    p.x, p.y);
            // Makes the label and marker layers re-run their layouts against the current widths.
            viewport.invalidateTree();
            viewport.validate();
        }

    }

    /**
     * Foreground colour of the split lines.
     */
    private static Color splitColor = ColorUtils.getColor("#e8f1fb"); //$NON-NLS-1$

    private FigureCanvas canvas;

    private SplitBar[] splits;

    private RotatableWrapLabel[] buttons;

    private IFigure[] insertFeedbacks;

    private ToolBarManager toolBarManager;

    private Viewport viewport;

    private PropertyChangeListener itemsChangeListener;

    private GanttViewer ganttViewer;

    private TaskTreeWidthsSupport widthsSupport;

    /**
     * Set once a label drag has shown an insertion marker; the mouse-up filter only reorders
     * columns when it is set, so a plain click never does.
     */
    private boolean hasDragged;

    /**
     * Index of the column whose label was pressed, or -1 when none; reset on every mouse up.
     */
    private int dragIndex = -1;

    /**
     * Display-wide mouse-up filter that finishes a label drag, even when the button is released
     * outside the label.
     */
    private Listener filter;

    private PropertyChangeListener propertiesListener;

    /**
     * Registers for width changes and column-list changes at once; the dispose listener in
     * createControl removes both.
     */
    public TaskTreeHeaderViewer(TaskTreeWidthsSupport widthsSupport) {
        this.widthsSupport = widthsSupport;
        widthsSupport.addPropertyChangeListener(this);
        widthsSupport.addItemsChangeListener(getItemsChangeListener());
    }

    public Control createControl(Composite parent, Color bg) {
        LightweightSystem lws = new LightweightSystem();
        canvas = new FigureCanvas(parent,
                SWT.DOUBLE_BUFFERED | SWT.NO_REDRAW_RESIZE, lws);
        canvas.setBackground(bg);
        // Scrollbars stay hidden; the horizontal position changes only through the viewport, from
        // the wheel handler below or through getViewport.
        canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        canvas.setViewport(getViewport());
        addHorizontalScrollSupport(canvas);

        LayeredPane contents = new LayeredPane();
        getViewport().setContents(contents);

        createSplitLines(canvas);
        createToolbar(canvas);
        createFigures(contents);
        // The marker layer is added after the label layer, so markers are painted on top of the
        // labels.
        createFeedback(contents);

        addFeedbackFilter(contents);

        addPropertiesListener();

        // Undoes every registration made for this header; getItemsChangeListener returns its
        // cached instance, so the removal matches the listener added in the constructor.
        canvas.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                widthsSupport.removePropertyChangeListener(TaskTreeHeaderViewer.this);
                widthsSupport
                        .removeItemsChangeListener(getItemsChangeListener());
                removeFeedbackFilter();
                removePropertiesListener();
            }
        });
        return canvas;
    }

    private void addHorizontalScrollSupport(final FigureCanvas canvas) {
        // A horizontal wheel handler is added only on Windows.
        if (Util.isWindows()) {
            canvas.addListener(SWT.MouseHorizontalWheel, new Listener() {
                public void handleEvent(Event event) {
                    if (canvas.isDisposed())
                        return;
                    int xStep = event.count;
                    // The step grows faster than the wheel count and is inverted: count 4 moves
                    // the view by -8 pixels, and count -9 moves it by 27.
                    xStep = -(int) (Math.sqrt(Math.abs(xStep)) * xStep);
                    Point p = canvas.getViewport().getViewLocation();
                    p = p.getTranslated(xStep, 0);
                    canvas.getViewport().setHorizontalLocation(p.x);
                }
            });
        }
    }

    /**
     * Creates one split per column, each starting from the width held in widthsSupport, and
     * installs SplitsLayout on the canvas; update2 calls this again after disposing the old
     * splits.
     */
    private void createSplitLines(Composite parent) {
        splits = new SplitBar[widthsSupport.getSize()];
        parent.setLayout(new SplitsLayout());
        for (int i = 0; i < splits.length; i++) {
            splits[i] = new SplitBar(parent,
                    SWT.DOUBLE_BUFFERED | SWT.NO_REDRAW_RESIZE);
            splits[i].getControl().setBackground(parent.getBackground());
            splits[i].getControl().setForeground(splitColor);
            splits[i].setWidth(widthsSupport.getWidth(i));
        }
    }

    private void createToolbar(Composite parent) {
        toolBarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        parent.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The toolbar is refreshed whenever the canvas is resized.
                toolBarManager.update(true);
            }
        });
        ToolBar toolbar = toolBarManager.createControl(parent);
        toolbar.setBackground(parent.getBackground());
        toolBarManager.add(new ChangeViewerModeAction(ganttViewer,
                toolBarManager));
    }

    private void createFigures(IFigure parent) {
        Layer layer = new Layer();
        layer.setLayoutManager(new HeaderLayout());
        parent.add(layer);

        // Slot 0 stays null: labels start at column 1, and every loop over buttons starts at 1.
        buttons = new RotatableWrapLabel[widthsSupport.getSize()];
        for (int i = 1; i < buttons.length; i++) {
            final RotatableWrapLabel button = createLabel(widthsSupport.getText(i));
            buttons[i] = button;
            layer.add(buttons[i]);
            final int index = i;
            // While a pressed label is dragged, only the marker nearest the cursor is shown; if
            // that marker is already visible, nothing changes.
            buttons[i].addMouseMotionListener(new MouseMotionListener.Stub() {
                public void mouseDragged(MouseEvent me) {
                    if (dragIndex == -1)
                        return;
                    Rectangle clientArea = button.getParent().getClientArea();
                    int x = me.x - clientArea.x;
                    int insertIndex = getInsertIndex(x, widthsSupport);
                    if (insertFeedbacks[insertIndex].isVisible())
                        return;
                    for (IFigure figure : insertFeedbacks) {
                        figure.setVisible(false);
                    }
                    insertFeedbacks[insertIndex].setVisible(true);
                    hasDragged = true;
                }
            });
            button.addMouseListener(new MouseListener.Stub() {
                public void mousePressed(MouseEvent me) {
                    // Recording the pressed column is what arms mouseDragged and the mouse-up
                    // filter; each label captures its own index.
                    dragIndex = index;
                }
            });
        }
    }

    /**
     * Labels are centred, single-line and abbreviated when too narrow, in the default JFace font
     * at height 10.
     */
    private RotatableWrapLabel createLabel(String text) {
        RotatableWrapLabel label = new RotatableWrapLabel(text);
        label.setTextAlignment(PositionConstants.CENTER);
        label.setAbbreviated(true);
        label.setSingleLine(true);
        label.setFont(FontUtils.getNewHeight("org.eclipse.jface.defaultfont", //$NON-NLS-1$
                10));
        return label;
    }

    private void createFeedback(IFigure parent) {
        Layer feedbackLayer = new Layer();
        feedbackLayer.setLayoutManager(new FeedbackLayout());
        parent.add(feedbackLayer);
        // One hidden marker for each boundary index that getInsertIndex can return.
        insertFeedbacks = new IFigure[widthsSupport.getSize()];
        for (int i = 0; i < insertFeedbacks.length; i++) {
            insertFeedbacks[i] = createFeedbackLabel();
            insertFeedbacks[i].setVisible(false);
            feedbackLayer.add(insertFeedbacks[i]);
        }
    }

    private IFigure createFeedbackLabel() {
        Figure f = new Figure();
        f.setBorder(new LineBorder(ColorUtils.getColor("#2f7dd9"), 1));
        return f;
    }

    private void addFeedbackFilter(final LayeredPane contents) {
        // The filter is created once, so removeFeedbackFilter removes the same instance this
        // method adds.
        if (filter == null) {
            filter = new Listener() {
                public void handleEvent(Event event) {
                    if (hasDragged) {
                        hasDragged = false;
                        for (IFigure figure : insertFeedbacks) {
                            figure.setVisible(false);
                        }
                        if (dragIndex == -1)
                            return;
                        Rectangle viewLoc = contents.getClientArea();
                        // Converts the filter event's position into header-content coordinates by
                        // adding the scroll offset.
                        int x = event.x - viewLoc.x
                                + getViewport().getViewLocation().x;
                        int index = getInsertIndex(x, widthsSupport);
                        // Marker k marks the boundary after column k, so the drop position in the
                        // list is k + 1. For example, with columns A, B, C, D, dragging B
                        // (dragIndex 1) to marker 2 gives index 3. Removing B leaves A, C, D, and
                        // since 3 > 1 it is inserted at 2, giving A, C, B, D. Marker 0 gives index
                        // 1, so column 0 always stays first.
                        index++;
                        TaskTreeWidthEntry[] entries = widthsSupport
                                .getWidthEntries();
                        List<TaskTreeWidthEntry> list = new ArrayList<TaskTreeWidthEntry>();
                        for (TaskTreeWidthEntry i : entries) {
                            list.add(i);
                        }
                        TaskTreeWidthEntry entry = list.get(dragIndex);
                        list.remove(dragIndex);
                        if (index <= dragIndex) {
                            list.add(index, entry);
                        } else {
                            list.add(index - 1, entry);
                        }
                        widthsSupport
                                .setEntries(list.toArray(new TaskTreeWidthEntry[1]));
                    }
                    dragIndex = -1;
                }
            };
        }
        // Display.getCurrent ties the filter to the calling thread's display, so createControl
        // must run on the UI thread.
        Display.getCurrent().addFilter(SWT.MouseUp, filter);
    }

    private void removeFeedbackFilter() {
        if (filter != null) {
            Display.getCurrent().removeFilter(SWT.MouseUp, filter);
            filter = null;
        }
    }

    /**
     * Copies every split's width into widthsSupport, which is the direction a split drag uses.
     */
    private void refreshWidths() {
        for (int i = 0; i < splits.length; i++) {
            widthsSupport.setWidth(i, splits[i].width);
        }
    }

    /**
     * Opposite direction: re-reads widths from widthsSupport into the splits, so the next drag
     * starts from the stored width.
     */
    public void refreshSplitWidths() {
        for (int i = 0; i < splits.length; i++) {
            splits[i].setWidth(widthsSupport.getWidth(i));
        }
    }

    public FigureCanvas getCanvas() {
        return canvas;
    }

    public Viewport getViewport() {
        // Created lazily, so createControl and SplitsLayout share one viewport.
        if (viewport == null) {
            viewport = new Viewport(true);
        }
        return viewport;
    }

    public void setGanttViewer(GanttViewer ganttViewer) {
        this.ganttViewer = ganttViewer;
    }

    /**
     * Handles width changes from widthsSupport; it does nothing before createControl has built the
     * splits and canvas or after the canvas is disposed.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (splits != null)
            refreshSplitWidths();
        if (getCanvas() != null && !getCanvas().isDisposed()) {
            getCanvas().layout();
        }
    }

    /**
     * Rebuilds the header after the column list changes. It disposes every SWT child except the
     * toolbar and removes all layers from the content pane. It then recreates splits, labels and
     * markers at the new column count and lays out the canvas.
     */
    private void update2() {
        if (canvas == null)
            return;
        for (Control control : getCanvas().getChildren()) {
            if (!(control instanceof ToolBar))
                control.dispose();
        }
        ((Figure) canvas.getContents()).removeAll();
        createSplitLines(canvas);
        createFigures(canvas.getContents());
        createFeedback(canvas.getContents());
        canvas.layout();
    }

    public PropertyChangeListener getItemsChangeListener() {
        if (itemsChangeListener == null) {
            itemsChangeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    update2();
                }
            };
        }
        return itemsChangeListener;
    }

    /**
     * Maps an x offset to the nearest column boundary index: 0 for any x up to sum(0), then,
     * within each span from sum(i) to sum(i + 1), whichever end is nearer. For example, with sums
     * 100, 250 and 330, x 180 lies before 250 with midpoint 175, so the result is 1; x 400 is past
     * every span, so the result is the last index, 2.
     */
    private static int getInsertIndex(int x, TaskTreeWidthsSupport widthsSupport) {
        if (x <= widthsSupport.sum(0)) {
            return 0;
        }
        for (int i = 0; i < widthsSupport.getSize() - 1; i++) {
            if (x <= widthsSupport.sum(i + 1)) {
                int mid = (widthsSupport.sum(i) + widthsSupport.sum(i + 1)) / 2;
                if (x < mid)
                    return i;
                else
                    return i + 1;
            }
        }
        return widthsSupport.getSize() - 1;
    }

    private void addPropertiesListener() {
        // The listener is registered only when a GanttViewer with properties was set before
        // createControl; otherwise labels keep their render style.
        if (getProperties() != null)
            getProperties().addPropertyChangeListener(
                    "renderTextAsPath", getPropertiesListener()); //$NON-NLS-1$
    }

    private void removePropertiesListener() {
        if (getProperties() != null)
            getProperties().removePropertyChangeListener(
                    "renderTextAsPath", getPropertiesListener()); //$NON-NLS-1$
    }

    private Properties getProperties() {
        if (ganttViewer != null)
            return ganttViewer.getProperties();
        return null;
    }

    private PropertyChangeListener getPropertiesListener() {
        // Cached, so removePropertiesListener passes the same instance that was added.
        if (propertiesListener == null) {
            propertiesListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (getProperties() == null)
                        return;
                    // Re-reads the flag on each change, defaulting to plain SWT text.
                    boolean useAdvancedRenderer = getProperties().getBoolean(
                            "renderTextAsPath", false); //$NON-NLS-1$
                    for (int i = 1; i < buttons.length; i++) {
                        RotatableWrapLabel button = buttons[i];
                        // 1: render text as path, 0: plain SWT text
                        button.setRenderStyle(useAdvancedRenderer ? 1 : 0);
                    }
                }
            };
        }
        return propertiesListener;
    }

}
