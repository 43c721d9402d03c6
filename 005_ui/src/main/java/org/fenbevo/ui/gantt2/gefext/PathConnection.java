/*
 * Connection figure drawn as a path, whose shape comes from a pluggable router running between a
 * source anchor and a target anchor. It listens to its anchors only while it is in a figure tree.
 * Any anchor move, anchor change or router change revalidates it. Invalidation is forwarded to the
 * router, and layout asks the router to route before laying out children. Without a router the
 * connection cannot be hit.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.swt.SWT;
import org.fenbevo.gef.draw2d.IAnchor;
import org.fenbevo.gef.draw2d.IAnchorListener;

public class PathConnection extends PathShape implements IPathConnection,
        IAnchorListener {

    private IAnchor sourceAnchor;

    private IAnchor targetAnchor;

    private IConnectionRouter router = null;

    private boolean realized = false;

    /**
     * Drawn as an antialiased outline with no fill; DelegatingLayout positions child figures by
     * their locator constraints.
     */
    public PathConnection() {
        super();
        setAntialias(SWT.ON);
        setOutline(true);
        setFill(false);
        setLayoutManager(new DelegatingLayout());
    }

    public IAnchor getSourceAnchor() {
        return sourceAnchor;
    }

    public IAnchor getTargetAnchor() {
        return targetAnchor;
    }

    public void setSourceAnchor(IAnchor anchor) {
        if (anchor == sourceAnchor)
            return;
        // The old anchor is unhooked even when the figure is not realized. The new anchor gets a
        // listener only once realized, and addNotify covers the rest.
        unhookSourceAnchor();
        sourceAnchor = anchor;
        if (realized) {
            hookSourceAnchor();
        }
        revalidate();
    }

    public void setTargetAnchor(IAnchor anchor) {
        if (anchor == targetAnchor)
            return;
        unhookTargetAnchor();
        targetAnchor = anchor;
        if (realized) {
            hookTargetAnchor();
        }
        revalidate();
    }

    protected void hookSourceAnchor() {
        if (getSourceAnchor() != null)
            getSourceAnchor().addAnchorListener(this);
    }

    protected void unhookSourceAnchor() {
        if (getSourceAnchor() != null)
            getSourceAnchor().removeAnchorListener(this);
    }

    protected void hookTargetAnchor() {
        if (getTargetAnchor() != null)
            getTargetAnchor().addAnchorListener(this);
    }

    protected void unhookTargetAnchor() {
        if (getTargetAnchor() != null)
            getTargetAnchor().removeAnchorListener(this);
    }

    public void addNotify() {
        super.addNotify();
        realized = true;
        hookSourceAnchor();
        hookTargetAnchor();
    }

    public void removeNotify() {
        super.removeNotify();
        realized = false;
        unhookSourceAnchor();
        unhookTargetAnchor();
    }

    public void setConnectionRouter(IConnectionRouter router) {
        if (router == this.router)
            return;
        // Both the old router and the new router receive invalidate for this connection.
        if (this.router != null)
            this.router.invalidate(this);
        this.router = router;
        if (this.router != null)
            this.router.invalidate(this);
        revalidate();
    }

    public IConnectionRouter getConnectionRouter() {
        return this.router;
    }

    public void anchorMoved(IAnchor anchor) {
        revalidate();
    }

    public boolean containsPoint(int x, int y) {
        if (getConnectionRouter() == null)
            return false;
        return super.containsPoint(x, y);
    }

    public void invalidate() {
        super.invalidate();
        if (router != null)
            router.invalidate(this);
    }

    protected void layout() {
        // Routing runs before super.layout(), so child figures are placed against the new route
        // rather than the previous one.
        if (router != null)
            router.route(this);
        super.layout();
    }

}
