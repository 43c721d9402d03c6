// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.tool.SelectTool;

/**
 * Selects frames, and opens the frame pressed in a gallery viewer with the property
 * "org.fenbevo.ui.gallery.singleClickToOpen"; an "edit" request starts title editing with the
 * domain's "edit tool".
 */
public class GallerySelectTool extends SelectTool {

    private Point cursorPosition = null;

    /**
     * Keeps the point pressed before the subclasses handle the press.
     */
    @Override
    public boolean handleMouseDown(MouseEvent me, IViewer viewer) {
        cursorPosition = me.cursorLocation;
        return super.handleMouseDown(me, viewer);
    }

    @Override
    protected boolean handleMouseDown(MouseEvent me) {
        boolean handled = super.handleMouseDown(me);
        IViewer viewer = getTargetViewer();
        if (me.target instanceof FramePart && viewer instanceof GalleryViewer
                && viewer.getProperties().getBoolean(
                        "org.fenbevo.ui.gallery.singleClickToOpen", false)) //$NON-NLS-1$
            ((GalleryViewer) viewer).fireOpen();
        return handled;
    }

    /**
     * Where the mouse was last pressed, in the coordinates of the frames.
     */
    public Point getCursorPosition() {
        return cursorPosition;
    }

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
