/*
 * Gives feedback classes no-op defaults for the feedback interface, plus helpers that put figures
 * on the host viewer's layers. A feedback is bound to a host edit part, and layers are looked up
 * through that host's viewer. Handles are first registered with a layer key. activateHandles then
 * attaches them to that layer and, on an IGraphicalViewer2 viewer, registers them as views of the
 * host; deactivateHandles undoes this. isOverHandle hit-tests only handles that are attached and
 * visible.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IGraphicalEditPart;

public abstract class AbstractFeedback implements IFeedback {

    /*
     * @see gef.IFeedback#activate()
     */
    public void activate() {
    }

    /*
     * @see gef.IFeedback#containsPoint(org.eclipse.draw2d.geometry.Point)
     */
    public boolean containsPoint(Point point) {
        return false;
    }

    /*
     * @see gef.IFeedback#deactivate()
     */
    public void deactivate() {
    }

    /*
     * @see gef.IFeedback#findTracker(org.eclipse.draw2d.geometry.Point)
     */
    public ITracker findTracker(Point p) {
        return null;
    }

    /**
     * Host edit part. getLayer and the handle methods dereference it, so it must be set before
     * they are called.
     */
    private IGraphicalEditPart host = null;

    /*
     * @see gef.IFeedback#getHost()
     */
    public IGraphicalEditPart getHost() {
        return host;
    }

    /*
     * @see gef.IFeedback#setHost(gef.IGraphicalEditPart)
     */
    public void setHost(IGraphicalEditPart host) {
        this.host = host;
    }

    /*
     * @see org.fenbevo.gef.IFeedback#update(java.lang.Object)
     */
    public void update(Object hint) {
    }

    public void showTargetFeedback(Request request) {
    }

    public void hideTargetFeedback(Request request) {
    }

    public void showSourceFeedback(Request request) {
    }

    public void hideSourceFeedback(Request request) {
    }

    /*
     * @see org.fenbevo.gef.IFeedback#findCursor(org.eclipse.draw2d.geometry.Point
     * )
     */
    public Cursor findCursor(Point where) {
        return null;
    }

    /*
     * @see org.fenbevo.gef.IFeedback#findTooltip(org.eclipse.draw2d.geometry.
     * Point)
     */
    public IFigure findTooltip(Point where) {
        return null;
    }

    protected Layer getLayer(Object layerKey) {
        // The host's viewer is cast to IGraphicalViewer, so any other viewer type throws
        // ClassCastException. The layer returned for the key may be null.
        return ((IGraphicalViewer) getHost().getSite().getViewer())
                .getLayer(layerKey);
    }

    protected void addToLayer(Object layerKey, IFigure figure) {
        addToLayer(layerKey, figure, null);
    }

    protected void addToLayer(Object layerKey, IFigure figure,
            Object constraint) {
        // A figure can have only one parent, so it is detached first. If the key resolves to no
        // layer, the figure ends up detached and is not shown.
        if (figure.getParent() != null)
            figure.getParent().remove(figure);
        Layer layer = getLayer(layerKey);
        if (layer != null)
            layer.add(figure, constraint);
    }

    protected void removeFromLayer(Object layerKey, IFigure figure) {
        Layer layer = getLayer(layerKey);
        if (layer != null)
            layer.remove(figure);
    }

    /**
     * Maps each handle figure to the key of the layer it belongs on; only handles in this map can
     * be activated.
     */
    private Map<IFigure, Object> handles = new HashMap<IFigure, Object>();

    protected IFigure registerHandle(IFigure handle, Object layerKey) {
        handles.put(handle, layerKey);
        return handle;
    }

    protected void unregisterHandle(IFigure handle) {
        handles.remove(handle);
    }

    private void activateHandle(IFigure handle) {
        if (handle == null)
            return;
        Object layerKey = handles.get(handle);
        // A handle that was never registered is ignored and is not added to any layer.
        if (layerKey == null)
            return;
        addToLayer(layerKey, handle);
        if (shouldRegister(handle)) {
            IViewer viewer = getHost().getSite().getViewer();
            if (viewer instanceof IGraphicalViewer2)
                ((IGraphicalViewer2) viewer).registerView(getHost(), handle);
        }
    }

    /**
     * Subclasses can return false to keep a handle on its layer without registering it with the
     * viewer as a view of the host.
     */
    protected boolean shouldRegister(IFigure handle) {
        return true;
    }

    protected void activateHandles(IFigure... handles) {
        for (int i = 0; i < handles.length; i++) {
            activateHandle(handles[i]);
        }
    }

    private void deactivateHandle(IFigure handle) {
        if (handle == null)
            return;
        // A handle with no parent is treated as already inactive, so deactivating it again does
        // nothing and skips the viewer unregistration.
        if (handle.getParent() == null)
            return;
        handle.getParent().remove(handle);
        if (shouldRegister(handle)) {
            IViewer viewer = getHost().getSite().getViewer();
            if (viewer instanceof IGraphicalViewer2)
                ((IGraphicalViewer2) viewer).unregisterView(getHost(), handle);
        }
    }

    protected void deactivateHandles(IFigure... handles) {
        // Walks the handles in reverse, so it undoes activateHandles in the opposite order for the
        // same arguments.
        for (int i = handles.length - 1; i >= 0; i--) {
            deactivateHandle(handles[i]);
        }
    }

    protected boolean isOverHandle(Point point, IFigure... handles) {
        for (int i = 0; i < handles.length; i++) {
            if (checkOverHandle(point, handles[i]))
                return true;
        }
        return false;
    }

    private boolean checkOverHandle(Point point, IFigure handle) {
        // A hidden or detached handle never counts as hit, even if its bounds contain the point.
        if (handle.getParent() != null && handle.isVisible()) {
            if (handle.containsPoint(point)) {
                return true;
            }
        }
        return false;
    }

}
