/*
 * Base class for managers that draw background decorations for a task tree item part. It keeps the
 * host part and looks up the target layer lazily through the subclass's doGetTargetLayer, then
 * caches the result.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.Layer;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt2.viewer.TaskTreeItemPart;
import org.fenbevo.ui.gantt2.viewer.TaskTreeRootPart;

public abstract class BackgroundManager implements IBackgroundManager {

    private Layer targetLayer;

    protected TaskTreeItemPart host;

    protected BackgroundManager() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.IBackgroundManager#setHost(org.fenbevo.ui.gantt2.viewer.TaskTreeItemPart)
     */
    public void setHost(TaskTreeItemPart host) {
        this.host = host;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.IBackgroundManager#update()
     */
    public void update() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.IBackgroundManager#dispose()
     */
    public void dispose() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.fenbevo.ui.gantt2.gefext.IBackgroundManager#getTargetLayer()
     */
    public Layer getTargetLayer() {
        // No lookup happens while the host is unset. A null result is not cached, so the lookup is
        // tried again on the next call.
        if (targetLayer == null && host != null) {
            targetLayer = doGetTargetLayer();
        }
        return targetLayer;
    }

    protected abstract Layer doGetTargetLayer();

    /**
     * Walks up the part hierarchy to the enclosing task tree root part, or
     * null if there is none.
     */
    protected TaskTreeRootPart getRootPart(TaskTreeItemPart part) {
        // The search starts at the parent, so the given part itself is never returned.
        IPart parent = part.getParent();
        while (parent != null && !(parent instanceof TaskTreeRootPart)) {
            parent = parent.getParent();
        }
        return (TaskTreeRootPart) parent;
    }

}
