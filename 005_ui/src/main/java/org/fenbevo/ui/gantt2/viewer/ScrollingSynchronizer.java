/*
 * Scrolls several viewports together along one axis, vertical by default. Each added viewport gets
 * a hook on that axis's range model. A value change becomes a delta applied to every other
 * viewport, and any other range-model property change queues a revalidation of all of them.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.gef.IGraphicalViewer;

public class ScrollingSynchronizer {

    private class ViewportHook implements PropertyChangeListener {

        private Viewport viewport;

        private boolean ignorePropertyChange = false; //set while this hook scrolls its own viewport.

        public ViewportHook(Viewport viewport) {
            this.viewport = viewport;
            init();
        }

        private void init() {
            if (horizontal)
                viewport
                        .getHorizontalRangeModel()
                        .addPropertyChangeListener(this);
            else
                viewport.getVerticalRangeModel().addPropertyChangeListener(
                        this);
        }

        public Viewport getViewport() {
            return this.viewport;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (ignorePropertyChange)
                return;

            if ("value".equals(evt.getPropertyName())) { //$NON-NLS-1$
                // Moving from 40 to 100 scrolls every other viewport by 60 from its own position,
                // so they keep their relative positions rather than matching values.
                int oldValue = (Integer) evt.getOldValue();
                int newValue = (Integer) evt.getNewValue();
                syncScroll(getViewport(), newValue - oldValue);
            } else {
                readjustViewports();
            }
        }

        public void scroll(int delta) {
            // The flag stops this hook from passing on a scroll it applies itself, which would
            // send the delta back to the viewport that started it.
            ignorePropertyChange = true;
            Point loc = viewport.getViewLocation();
            if (horizontal)
                viewport.setViewLocation(loc.x + delta, loc.y);
            else
                viewport.setViewLocation(loc.x, loc.y + delta);
            ignorePropertyChange = false;
        }

        public void readjustViewport() {
            // Revalidation is deferred to a later UI event instead of running inside the
            // range-model notification.
            Display.getCurrent().asyncExec(new Runnable() {
                public void run() {
                    getViewport().revalidate();
                }
            });
        }
    }

    private boolean horizontal;
    private List<ViewportHook> hooks = new ArrayList<ViewportHook>();

    public ScrollingSynchronizer() {
        this(false);
    }

    public ScrollingSynchronizer(boolean horizontal) {
        super();
        this.horizontal = horizontal;
    }

    public void add(IGraphicalViewer viewer) {
        hooks.add(new ViewportHook(viewer.getCanvas().getViewport()));
    }

    public void add(Viewport viewport) {
        hooks.add(new ViewportHook(viewport));
    }

    private void syncScroll(Viewport source, int delta) {
        for (ViewportHook hook : hooks) {
            // The source viewport is skipped because it has already moved.
            if (hook.getViewport() != source)
                hook.scroll(delta);
        }
    }

    private void readjustViewports() {
        for (ViewportHook hook : hooks) {
            hook.readjustViewport();
        }
    }

}
