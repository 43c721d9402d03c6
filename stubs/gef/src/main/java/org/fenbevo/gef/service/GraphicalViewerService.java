// Host stand-in: the viewer service of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

import org.fenbevo.gef.IGraphicalViewer;

/**
 * A piece of behaviour installed in a graphical viewer (see GraphicalViewer.installService).
 * Subclasses hook into the viewer in activate() and unhook in deactivate().
 */
public class GraphicalViewerService {

    private final IGraphicalViewer viewer;

    private boolean active = false;

    public GraphicalViewerService(IGraphicalViewer viewer) {
        this.viewer = viewer;
    }

    public IGraphicalViewer getViewer() {
        return viewer;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        if (active == this.active)
            return;
        this.active = active;
        if (active)
            activate();
        else
            deactivate();
    }

    protected void activate() {
    }

    protected void deactivate() {
    }

    /**
     * Deactivates the service; the viewer calls it when the service is uninstalled or the viewer's
     * control goes.
     */
    public void dispose() {
        setActive(false);
    }

}
