package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A static position figure does not change its position due to the scrolling of
 * the view port to which it belongs. It layout itself into the same position
 * relative to the view port's client area (translating its location to the
 * viewport's location and size if it has a view port parent figure). To use
 * this figure, you need to implement {@link #selfLocate(Rectangle)} method,
 * which is called during its layout phase and should locate the figure into a
 * proper location.
 * 
 */
public abstract class StaticPositionFigure extends Figure implements
        PropertyChangeListener {

    /**
     * Static scratch rectangle shared by all instances.
     */
    private static Rectangle VIEWPORT_AREA = new Rectangle();

    private Viewport viewport;

    @Override
    protected void layout() {
        if (this.viewport != null) {
            // Repositioned against the viewport's current client area on every layout, before the
            // children are laid out.
            selfLocate(this.viewport.getClientArea(VIEWPORT_AREA));
        }
        super.layout();
    }

    protected abstract void selfLocate(Rectangle area);

    private Viewport findViewport() {
        for (IFigure p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof Viewport) {
                return (Viewport) p;
            }
        }
        return null;
    }

    @Override
    public void addNotify() {
        // The nearest Viewport ancestor is found on every addNotify, so a reparented figure picks
        // up its new viewport.
        this.viewport = findViewport();
        if (this.viewport != null) {
            this.viewport.getHorizontalRangeModel()
                    .addPropertyChangeListener(this);
            this.viewport.getVerticalRangeModel()
                    .addPropertyChangeListener(this);
        }
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        // The cached viewport stays referenced after removal until the next addNotify replaces it.
        super.removeNotify();
        if (this.viewport != null) {
            this.viewport.getHorizontalRangeModel()
                    .removePropertyChangeListener(this);
            this.viewport.getVerticalRangeModel()
                    .removePropertyChangeListener(this);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Any scroll or range change revalidates, so selfLocate runs again and the figure stays
        // fixed on screen.
        revalidate();
    }

}
