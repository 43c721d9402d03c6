// Host stand-in: the slider viewer of the host's UI toolkit.
package org.fenbevo.ui.viewers;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * A slider drawn on a draw2d canvas: a slot figure and a block figure, which subclasses make and
 * lay out, 100 by 20 pixels unless its layout data say otherwise. Its selection holds one Double,
 * the portion from 0 to 1 (0 at first). A press or drag of the mouse on the canvas selects the
 * portion under it.
 */
public class SliderViewer extends Viewer {

    private final FigureCanvas canvas;

    private final IFigure slotFigure;

    private final IFigure blockFigure;

    private ISelection selection = new StructuredSelection(Double.valueOf(0));

    private final ListenerList<ISelectionChangedListener> postSelectionChangedListeners = new ListenerList<ISelectionChangedListener>();

    public SliderViewer(Composite parent, int style) {
        canvas = new FigureCanvas(parent, SWT.DOUBLE_BUFFERED);
        canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        canvas.getViewport().setContentsTracksWidth(true);
        canvas.getViewport().setContentsTracksHeight(true);
        slotFigure = createSlotFigure();
        blockFigure = createBlockFigure();
        IFigure contents = new Figure();
        contents.setPreferredSize(new Dimension(100, 20));
        contents.add(slotFigure);
        contents.add(blockFigure);
        canvas.setContents(contents);
        canvas.addListener(SWT.Resize, event -> layoutFigures(canvas));
        canvas.addListener(SWT.MouseDown, this::handleMouse);
        canvas.addListener(SWT.MouseMove, this::handleMouse);
    }

    private void handleMouse(Event event) {
        if (canvas.isEnabled() && (event.type == SWT.MouseDown && event.button == 1
                || (event.stateMask & SWT.BUTTON1) != 0))
            handleCanvasSelection(event.x, event.y);
    }

    protected IFigure createSlotFigure() {
        return new Figure();
    }

    protected IFigure createBlockFigure() {
        return new Figure();
    }

    protected void layoutFigures(FigureCanvas canvas) {
    }

    public IFigure getSlotFigure() {
        return slotFigure;
    }

    public IFigure getBlockFigure() {
        return blockFigure;
    }

    /**
     * @return the selected portion, from 0 to 1
     */
    public double getSelectionPortion() {
        Object portion = ((IStructuredSelection) selection).getFirstElement();
        return portion instanceof Double ? Math.max(0, Math.min(1, (Double) portion)) : 0;
    }

    /**
     * Selects the portion of the slot under the point and tells the selection listeners.
     * 
     * @return whether the selection changed
     */
    protected boolean handleCanvasSelection(int x, int y) {
        Rectangle slot = slotFigure.getBounds();
        if (slot.width <= 0)
            return false;
        double portion = Math.max(0, Math.min(1, (double) (x - slot.x) / slot.width));
        if (portion == getSelectionPortion())
            return false;
        setSelection(new StructuredSelection(Double.valueOf(portion)));
        fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
        return true;
    }

    public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
        postSelectionChangedListeners.add(listener);
    }

    protected void firePostSelectionChanged(SelectionChangedEvent event) {
        for (ISelectionChangedListener listener : postSelectionChangedListeners)
            listener.selectionChanged(event);
    }

    public Control getControl() {
        return canvas;
    }

    public Object getInput() {
        return null;
    }

    public ISelection getSelection() {
        return selection;
    }

    public void refresh() {
        if (!canvas.isDisposed()) {
            layoutFigures(canvas);
            slotFigure.repaint();
        }
    }

    public void setInput(Object input) {
    }

    public void setSelection(ISelection selection, boolean reveal) {
        this.selection = selection;
        refresh();
    }

}
