// Host stand-in: the dragging tool of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;

/**
 * A tool for one drag: the first move with the left button held starts it, each move goes to
 * onDragging, and the release ends it. After the release, with or without a drag, the tool hands
 * on to the next tool (by default the edit domain's default tool).
 */
public abstract class DraggingTool extends AbstractTool {

    private boolean dragging = false;

    @Override
    public IGraphicalViewer getTargetViewer() {
        return (IGraphicalViewer) super.getTargetViewer();
    }

    @Override
    protected boolean handleMouseDrag(MouseDragEvent me) {
        if (!dragging) {
            dragging = true;
            start();
        }
        onDragging(me.cursorLocation, me);
        return true;
    }

    @Override
    protected boolean handleMouseUp(MouseEvent me) {
        if (dragging) {
            dragging = false;
            end();
        }
        changeToNextTool();
        return true;
    }

    @Override
    protected void onDeactivated(ITool nextTool) {
        if (dragging) {
            dragging = false;
            end();
        }
        super.onDeactivated(nextTool);
    }

    protected void start() {
    }

    protected void end() {
    }

    /**
     * @param cursorPosition
     *            where the mouse is, in the coordinates of the contents
     */
    protected abstract void onDragging(Point cursorPosition, MouseDragEvent me);

    protected void changeToNextTool() {
        EditDomain domain = getDomain();
        if (domain != null)
            changeActiveTool(domain.getDefaultToolType());
    }

    protected void changeActiveTool(String toolType) {
        EditDomain domain = getDomain();
        if (domain != null)
            domain.setActiveTool(toolType);
    }

}
