/*
 * Viewport for the timeline header that lays its contents across the full span of the horizontal
 * range model instead of the contents' preferred size. Any change from that model revalidates the
 * viewport, so a new minimum or maximum resizes the contents, and the vertical range is pinned so
 * the header never scrolls vertically.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.ViewportLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.ui.gantt2.gefext.RangeModelProxy;

public class TimelineViewport extends Viewport {

    private static final Rectangle RECT = new Rectangle();

    private class TimelineViewportLayout extends ViewportLayout {

        @Override
        public void layout(IFigure figure) {
            Viewport viewport = (Viewport) figure;
            IFigure contents = viewport.getContents();
            if (contents == null)
                return;
            // For example, a minimum of -200 and a maximum of 1800 place the contents at x -200
            // with width 2000.
            RangeModel range = getHorizontalRangeModel();
            int min = range.getMinimum();
            int max = range.getMaximum();
            Rectangle r = viewport.getClientArea(RECT);
            r.x = min;
            r.y = 0;
            r.width = max - min;
            contents.setBounds(r);
        }

    }

    public TimelineViewport() {
        super(true);
        setHorizontalRangeModel(new RangeModelProxy());
        setLayoutManager(new TimelineViewportLayout());
        // The contents' height follows the viewport's height.
        setContentsTracksHeight(true);
    }

    @Override
    protected void readjustScrollBars() {
        Rectangle r = getClientArea(RECT);
        // The vertical extent equals the maximum, so there is no room to scroll vertically; the
        // horizontal model is not changed here.
        getVerticalRangeModel().setAll(0, r.height, r.height);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // Only events from the horizontal range model trigger a new layout.
        if (event.getSource() == getHorizontalRangeModel())
            revalidate();
    }

}
