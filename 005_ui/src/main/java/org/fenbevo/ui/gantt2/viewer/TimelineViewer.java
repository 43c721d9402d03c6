package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.GraphicalViewer;

/**
 * The timeline above the task bars. Its input is the task bar viewer: the timeline part follows
 * that viewer's horizontal scrolling by an offset, so this canvas itself never scrolls.
 */
public class TimelineViewer extends GraphicalViewer {

    public TimelineViewer() {
        setPartFactory(TimelinePartFactory.DEFAULT);
    }

    @Override
    protected Control internalCreateControl(Composite parent, int style) {
        FigureCanvas canvas = (FigureCanvas) super.internalCreateControl(parent,
                style);
        canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        return canvas;
    }

}
