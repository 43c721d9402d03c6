// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.tool.SelectTool;

/**
 * Selects frames; an "edit" request starts title editing with the domain's "edit tool".
 */
public class GallerySelectTool extends SelectTool {

    /**
     * Selects the frame under the mouse, or nothing.
     */
    protected boolean handleSelectionOnMouseDown(MouseEvent me) {
        return super.handleMouseDown(me);
    }

    @Override
    public void handleRequest(Request request) {
        super.handleRequest(request);
        if ("edit".equals(request.getType()) && getDomain().getTool("edit tool") != null) { //$NON-NLS-1$ //$NON-NLS-2$
            getDomain().setActiveTool("edit tool"); //$NON-NLS-1$
            getDomain().getTool("edit tool").handleRequest(request); //$NON-NLS-1$
        }
    }

}
