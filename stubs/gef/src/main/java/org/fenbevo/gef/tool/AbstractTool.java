// Host stand-in: the base tool of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.KeyEvent;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.EditPart;
import org.fenbevo.gef.part.IGraphicalEditPart;
import org.fenbevo.gef.part.IPart;

/**
 * Keeps the viewer of the event being handled as the target viewer and hands each event to a
 * protected method for subclasses to override. By default nothing is handled. A move with the
 * left button held after a left press is a drag.
 */
public abstract class AbstractTool implements ITool {

    private EditDomain domain = null;

    private IViewer targetViewer = null;

    private boolean active = false;

    private String contextId = null;

    /**
     * Where the left button went down, while it is held.
     */
    private Point pressLocation = null;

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
        pressLocation = me.leftOrRight ? me.cursorLocation : null;
        return handleMouseDown(me);
    }

    public boolean handleMouseUp(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        pressLocation = null;
        return handleMouseUp(me);
    }

    public boolean handleMouseDoubleClick(MouseEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseDoubleClick(me);
    }

    public boolean handleMouseMove(MouseEvent me, IViewer viewer) {
        if (pressLocation != null && me.leftOrRight)
            return handleMouseDrag(new MouseDragEvent(me.target, me.cursorLocation,
                    true, pressLocation), viewer);
        setTargetViewer(viewer);
        return handleMouseMove(me);
    }

    public boolean handleMouseDrag(MouseDragEvent me, IViewer viewer) {
        setTargetViewer(viewer);
        return handleMouseDrag(me);
    }

    public boolean handleKeyDown(KeyEvent ke, IViewer viewer) {
        setTargetViewer(viewer);
        return handleKeyDown(ke);
    }

    public boolean handleKeyUp(KeyEvent ke, IViewer viewer) {
        setTargetViewer(viewer);
        return handleKeyUp(ke);
    }

    public boolean handleKeyTraversed(KeyEvent ke, IViewer viewer) {
        setTargetViewer(viewer);
        return handleKeyTraversed(ke);
    }

    protected boolean handleMouseDrag(MouseDragEvent me) {
        return false;
    }

    protected boolean handleKeyDown(KeyEvent ke) {
        return false;
    }

    protected boolean handleKeyUp(KeyEvent ke) {
        return false;
    }

    protected boolean handleKeyTraversed(KeyEvent ke) {
        return false;
    }

    /**
     * The cursor that a graphical part gives for the point.
     */
    public Cursor getCurrentCursor(Point position, IPart part) {
        return part instanceof IGraphicalEditPart ? ((IGraphicalEditPart) part)
                .getCursor(position) : null;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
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

    /**
     * The tooltip to show at the location (in the coordinates of the contents), or null.
     */
    public IFigure getToolTip(IPart part, Point location) {
        return null;
    }

    /**
     * Hands the request to the policy that its primary target installed under the request's role
     * (EditDomain.getPartRoles). A request without targets gets the viewer's selected parts, or
     * else the viewer's contents part.
     */
    protected void handleTargetRequest(Request request) {
        IViewer viewer = request.getTargetViewer();
        if (request.getTargets().isEmpty() && viewer != null) {
            List<IPart> targets = new ArrayList<IPart>();
            ISelection selection = viewer.getSelection();
            if (selection instanceof IStructuredSelection) {
                for (Object element : ((IStructuredSelection) selection).toList()) {
                    IPart part = viewer.findPart(element);
                    if (part != null)
                        targets.add(part);
                }
            }
            if (targets.isEmpty() && viewer.getRootPart().getContents() != null)
                targets.add(viewer.getRootPart().getContents());
            request.setTargets(targets);
        }
        IPart target = request.getPrimaryTarget();
        EditDomain domain = getDomain();
        if (target instanceof EditPart && domain != null)
            ((EditPart) target).getRequestHandler().handleRequest(request,
                    domain.getPartRoles().getRole(request.getType()));
    }

}
