/*
 * A path shape that keeps its paths in step with another figure, its host. While the shape is in a
 * figure tree and has a host, it listens for moves of the host's ancestors and rebuilds its paths
 * through the subclass's resetPaths. setHost, addNotify and removeNotify keep that listener on the
 * current host only while the shape is realized. As a result resetPaths runs on attach, on a host
 * change while attached, and on each ancestor move.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.IFigure;

public abstract class PathShapeHandle extends PathShape implements IHandle,
        AncestorListener {

    private IFigure host = null;

    /**
     * Set by addNotify and cleared by removeNotify; while it is false, setHost only records the
     * host and leaves hooking to addNotify.
     */
    private boolean realized = false;

    public IFigure getHost() {
        return host;
    }

    public void setHost(IFigure host) {
        // Returning on the same host keeps the ancestor listener from being registered twice.
        if (host == this.host)
            return;
        IFigure oldHost = this.host;
        this.host = host;
        if (oldHost != null)
            unhookHost(oldHost);
        if (host != null && realized) {
            hookHost(host);
            resetPaths();
        }
    }

    protected void hookHost(IFigure host) {
        host.addAncestorListener(this);
    }

    protected void unhookHost(IFigure host) {
        host.removeAncestorListener(this);
    }

    protected abstract void resetPaths();

    @Override
    public void addNotify() {
        super.addNotify();
        realized = true;
        if (getHost() != null) {
            hookHost(getHost());
            resetPaths();
        }
    }

    @Override
    public void removeNotify() {
        if (getHost() != null) {
            unhookHost(getHost());
        }
        super.removeNotify();
        realized = false;
    }

    public void ancestorAdded(IFigure ancestor) {
    }

    /**
     * Only moves trigger a path reset; ancestor additions and removals are ignored.
     */
    public void ancestorMoved(IFigure ancestor) {
        if (getHost() != null && realized) {
            resetPaths();
        }
    }

    public void ancestorRemoved(IFigure ancestor) {
    }

}
