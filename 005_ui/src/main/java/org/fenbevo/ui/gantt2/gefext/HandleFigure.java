/*
 * Base for figures that track a host figure. While this figure is in a figure tree, it listens to
 * the host's ancestor events and recomputes its own bounds from the host's bounds when the host or
 * an ancestor moves. Subclasses supply calculateBounds. If the host is set before addNotify,
 * hooking waits until addNotify runs.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

public abstract class HandleFigure extends Figure implements IHandle,
        AncestorListener {

    /**
     * Shared scratch rectangle: calculateBounds fills it and setBounds then reads it, so
     * resetBounds must finish with it before any other use.
     */
    private static final Rectangle RECT = new Rectangle();

    private IFigure host = null;

    private boolean realized = false;

    public HandleFigure() {
    }

    public IFigure getHost() {
        return host;
    }

    public void setHost(IFigure host) {
        if (host == this.host)
            return;
        IFigure oldHost = this.host;
        this.host = host;
        // The old host is unhooked whether or not this figure is realized. The new host is hooked
        // only once realized; otherwise addNotify does it.
        if (oldHost != null) {
            unhookHost(oldHost);
        }
        if (host != null && isRealized()) {
            hookHost(host);
            resetBounds();
        }
    }

    protected void hookHost(IFigure host) {
        host.addAncestorListener(this);
    }

    protected void unhookHost(IFigure host) {
        host.removeAncestorListener(this);
    }

    protected void resetBounds() {
        calculateBounds(getHost().getBounds(), RECT);
        setBounds(RECT);
    }

    protected abstract void calculateBounds(Rectangle source, Rectangle target);

    @Override
    public void addNotify() {
        super.addNotify();
        realized = true;
        if (getHost() != null) {
            hookHost(getHost());
            resetBounds();
        }
    }

    @Override
    public void removeNotify() {
        // The host is unhooked before the superclass teardown, and realized stays true until that
        // teardown is done.
        if (getHost() != null) {
            unhookHost(getHost());
        }
        super.removeNotify();
        realized = false;
    }

    public void ancestorAdded(IFigure ancestor) {
    }

    public void ancestorMoved(IFigure ancestor) {
        if (getHost() != null && isRealized()) {
            resetBounds();
        }
    }

    public void ancestorRemoved(IFigure ancestor) {
    }

    protected boolean isRealized() {
        return realized;
    }

}
