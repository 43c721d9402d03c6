// Host stand-in: the base tool of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.MouseEvent;

/**
 * Keeps the viewer of the event being handled as the target viewer and hands each event to a
 * protected method for subclasses to override. By default nothing is handled.
 */
public abstract class AbstractTool implements ITool {

    private EditDomain domain = null;

    private IViewer targetViewer = null;

    private boolean active = false;

    public EditDomain getDomain() {
        return domain;
    }

    public void setDomain(EditDomain domain) {
        this.domain = domain;
    }

    /**
     * The viewer of the event or request being handled, or of the last one.
     */
    public IViewer getTargetViewer() {
        return targetViewer;
    }

    protected void setTargetViewer(IViewer viewer) {
        this.targetViewer = viewer;
    }

    public void activate(ITool prevTool) {
        if (active)
            return;
        active = true;
        onActivated(prevTool);
    }

    public void deactivate(ITool nextTool) {
        if (!active)
            return;
        onDeactivated(nextTool);
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    protected void onActivated(ITool prevTool) {
    }

    protected void onDeactivated(ITool nextTool) {
    }

    public boolean handleMouseDown(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseDown(me);
    }

    public boolean handleMouseUp(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseUp(me);
    }

    public boolean handleMouseDoubleClick(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseDoubleClick(me);
    }

    public boolean handleMouseMove(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseMove(me);
    }

    public boolean handleMouseEntered(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseEntered(me);
    }

    public boolean handleMouseExited(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseExited(me);
    }

    protected boolean handleMouseDown(MouseEvent me) {
        return false;
    }

    protected boolean handleMouseUp(MouseEvent me) {
        return false;
    }

    protected boolean handleMouseDoubleClick(MouseEvent me) {
        return false;
    }

    protected boolean handleMouseMove(MouseEvent me) {
        return false;
    }

    protected boolean handleMouseEntered(MouseEvent me) {
        return false;
    }

    protected boolean handleMouseExited(MouseEvent me) {
        return false;
    }

    /**
     * Takes the request's viewer as the target viewer. A request this tool does not understand
     * stays unhandled.
     */
    public void handleRequest(Request request) {
        if (request.getTargetViewer() != null)
            setTargetViewer(request.getTargetViewer());
    }

}
