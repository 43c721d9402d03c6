// Host stand-in: the topic context of a viewer.
package org.fenbevo.ui.internal;

import org.fenbevo.gef.IViewer;

/**
 * Installed in a viewer under TopicContextService.class, it is where the viewer's tools select: a
 * context that adapts to an ISelectionProvider takes the selection in place of the viewer.
 */
public class TopicContextService {

    private final IViewer viewer;

    public TopicContextService(IViewer viewer) {
        this.viewer = viewer;
    }

    public IViewer getViewer() {
        return viewer;
    }

    /**
     * The base context offers nothing.
     */
    public Object getAdapter(Class adapter) {
        return null;
    }

}
