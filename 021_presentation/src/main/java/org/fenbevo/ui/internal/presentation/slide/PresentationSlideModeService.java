/*
 * Shows a slide in two stages: showSlide filters and lays out the viewer, then works out a target
 * scale and an unscaled centre, and step applies them, rescheduling itself on the display timer
 * until the last step. The flags from the setters are read when showSlide and step run, so later
 * changes affect only later steps. Activation registers the service as an input listener, and
 * deactivation removes it.
 */
package org.fenbevo.ui.internal.presentation.slide;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.IInputChangedListener;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.ZoomManager;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.gef.service.IRevealService;
import org.fenbevo.ui.internal.mindmap.MindMapViewer;

/**
 * Shows one slide at a time in a story page's viewer: the figures outside the slide are filtered
 * out (SlideFilter), the view is zoomed so that the slide's area fills it and is centred on it,
 * in steps over the duration when animation is on.
 */
public class PresentationSlideModeService extends GraphicalViewerService implements
        IRevealService, IInputChangedListener {

    /**
     * Milliseconds between animation steps; it also divides the duration into a step count, so 500
     * ms gives 500 / 40 = 12 steps.
     */
    private static final int STEP_DELAY = 40;

    private final PresentationSlide firstSlide;

    /**
     * Cleared in inputChanged after the first use, so later input changes don't show the first
     * slide again.
     */
    private boolean showFirstSlideOnce = false;

    private boolean centered = false;

    private boolean zoomed = false;

    private boolean animationEnabled = false;

    private int duration = 0;

    public PresentationSlideModeService(MindMapViewer viewer) {
        this(viewer, null);
    }

    public PresentationSlideModeService(MindMapViewer viewer, PresentationSlide firstSlide) {
        super(viewer);
        this.firstSlide = firstSlide;
    }

    public void showFirstSlideOnce(boolean showFirstSlideOnce) {
        this.showFirstSlideOnce = showFirstSlideOnce;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setZoomed(boolean zoomed) {
        this.zoomed = zoomed;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    protected void activate() {
        getViewer().addInputChangedListener(this);
    }

    @Override
    protected void deactivate() {
        getViewer().removeInputChangedListener(this);
    }

    /**
     * Once the viewer has its input and its size, the first slide is shown, once.
     */
    public void inputChanged(IViewer viewer, Object newInput, Object oldInput) {
        final Control control = getViewer().getControl();
        if (!showFirstSlideOnce || firstSlide == null || newInput == null || control == null)
            return;
        showFirstSlideOnce = false;
        // Deferred until the current event finishes; the runnable rechecks disposal and isActive
        // because the service may be deactivated before it runs.
        control.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!control.isDisposed() && isActive())
                    showSlide(firstSlide);
            }
        });
    }

    public void showSlide(PresentationSlide slide) {
        new SlideFilter(getViewer()).show(slide);
        // Laying out first lets the client area read below reflect the viewer's current size.
        getViewer().getControl().getParent().layout(true);
        ZoomManager zoomManager = getViewer().getZoomManager();
        Rectangle bounds = new SlideBoundsCalculator(getViewer()).getSlideBounds(slide);
        double oldScale = zoomManager.getScale();
        Rectangle area = getViewer().getCanvas().getViewport().getClientArea();
        double newScale = oldScale;
        if (zoomed && bounds.width > 0 && bounds.height > 0) {
            // The smaller ratio makes the slide fit both ways: a 800x600 area and 400x200 bounds
            // give min(2.0, 3.0) = 2, doubling oldScale, which is then clamped to the zoom
            // manager's limits.
            newScale = oldScale * Math.min((double) area.width / bounds.width,
                    (double) area.height / bounds.height);
            newScale = Math.max(zoomManager.getMin(), Math.min(zoomManager.getMax(), newScale));
        }
        // Dividing by oldScale gives an unscaled centre that each step rescales by its own scale.
        Point center = bounds.getCenter().scale(1 / oldScale);
        // A duration below 40 ms, or animation off, gives a single step that jumps straight to
        // newScale.
        int steps = animationEnabled ? Math.max(1, duration / STEP_DELAY) : 1;
        step(1, steps, oldScale, newScale, center);
    }

    private void step(final int step, final int steps, final double oldScale,
            final double newScale, final Point center) {
        Control control = getViewer().getControl();
        // Ends the timer chain if the control was disposed between ticks.
        if (control == null || control.isDisposed())
            return;
        // Linear interpolation that reaches newScale exactly at step == steps; from 1.0 to 2.0 in
        // 4 steps it gives 1.25, 1.5, 1.75, 2.0.
        double scale = oldScale + (newScale - oldScale) * step / steps;
        getViewer().getZoomManager().setScale(scale);
        if (centered)
            ((MindMapViewer) getViewer()).center(center.getCopy().scale(scale));
        if (step < steps)
            control.getDisplay().timerExec(STEP_DELAY, new Runnable() {
                public void run() {
                    step(step + 1, steps, oldScale, newScale, center);
                }
            });
    }

}
