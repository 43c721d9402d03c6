/*
 * Base edit part that creates its figure lazily and mirrors child parts as child figures in its
 * content pane. It also keeps an ordered set of feedback objects under keys. Tooltips, cursors and
 * trackers consult the feedbacks first, in install order, before falling back to the main figure
 * or the parent part. Hit testing accepts a point on either the showing main figure or any
 * feedback. Feedbacks are activated and deactivated with the part, and update(property) refreshes
 * the view, then the children, then the feedbacks.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.gef.IDecorator;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.draw2d.IUseTransparency;
import org.fenbevo.gef.part.EditPart;
import org.fenbevo.gef.part.IGraphicalEditPart;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;

public abstract class GraphicalEditPart extends EditPart implements
        IGraphicalEditPart, IEditPart {

    private IFigure figure = null;

    /**
     * These are parallel lists: feedbackKeys.get(i) is the key of feedbacks.get(i), so every
     * insert and remove must touch both lists at the same index.
     */
    private List<Object> feedbackKeys = new ArrayList<Object>();

    private List<IFeedback> feedbacks = new ArrayList<IFeedback>();

    public GraphicalEditPart() {
    }

    public IFigure getFigure() {
        // Built by createFigure on first request and then cached. setFigure only replaces the
        // reference.
        if (figure == null) {
            figure = createFigure();
        }
        return figure;
    }

    public void setFigure(IFigure figure) {
        this.figure = figure;
    }

    protected IFigure createFigure() {
        return new Figure();
    }

    public IFigure getContentPane() {
        return getFigure();
    }

    protected void addChildView(IPart child, int index) {
        // The child must be an IGraphicalPart. Its figure is inserted at the same index in the
        // content pane.
        getContentPane().add(((IGraphicalPart) child).getFigure(), index);
    }

    protected void removeChildView(IPart child) {
        getContentPane().remove(((IGraphicalPart) child).getFigure());
    }

    public IDecorator getDecorator() {
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter) {
        if (adapter == IFigure.class)
            return getFigure();
        // IUseTransparency is answered only when the figure itself implements it; otherwise the
        // request goes to the superclass.
        if (adapter == IUseTransparency.class) {
            IFigure f = getFigure();
            if (f instanceof IUseTransparency)
                return (IUseTransparency) f;
        }
        return super.getAdapter(adapter);
    }

    public IPart findAt(Point position) {
        return findAt(position, null);
    }

    public IPart findAt(Point position, IViewer.IPartSearchCondition condition) {
        // Children are tried before the part itself, so a nested part under the point wins over
        // its parent. This part is returned only if no child matched, the point is inside it, and
        // the condition, if any, accepts it.
        IPart part = findChildAt(getChildren(), position, condition);
        if (part != null)
            return part;
        if (containsPoint(position)) {
            if (condition == null || condition.evaluate(this))
                return this;
        }
        return null;
    }

    protected IPart findChildAt(List<? extends IPart> children,
            Point position, IViewer.IPartSearchCondition condition) {
        // Walks from the last child back to the first, so later children take precedence where
        // they overlap earlier ones.
        for (int i = children.size() - 1; i >= 0; i--) {
            IPart child = children.get(i);
            IPart part = findChildAt(child, position, condition);
            if (part != null)
                return part;
        }
        return null;
    }

    protected IPart findChildAt(IPart child, Point position,
            IViewer.IPartSearchCondition condition) {
        if (child instanceof IGraphicalEditPart)
            return ((IGraphicalEditPart) child).findAt(position, condition);
        return null;
    }

    public IFigure findTooltipAt(Point position) {
        // A feedback's tooltip takes precedence over the main figure's own tooltip; the first
        // feedback in install order that returns one wins.
        for (IFeedback feedback : feedbacks) {
            IFigure toolTip = feedback.findTooltip(position);
            if (toolTip != null)
                return toolTip;
        }
        return getMainFigure().getToolTip();
    }

    public Cursor getCursor(Point pos) {
        for (IFeedback feedback : feedbacks) {
            Cursor cursor = feedback.findCursor(pos);
            if (cursor != null)
                return cursor;
        }
        return getMainFigure().getCursor();
    }

    protected void updateToolTip() {
        // The update is deferred with asyncExec, so by the time it runs the part may be inactive
        // or the viewer's control disposed; both cases are checked. Display.getCurrent() requires
        // the caller to be on the UI thread.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                if (!getStatus().isActive())
                    return;
                IViewer viewer = getSite().getViewer();
                if (viewer == null || viewer.getControl().isDisposed())
                    return;
                viewer.updateToolTip();
            }
        });
    }

    public void installFeedback(Object key, IFeedback feedback) {
        if (feedback == null)
            return;
        // Looking up the index before uninstalling lets a replacement keep its old position. For
        // keys [a, b, c], a new feedback for b removes b and reinserts it at index 1, giving [a,
        // b', c]. A new key is appended at the end.
        int index = feedbackKeys.indexOf(key);
        uninstallFeedback(key);
        if (index < 0) {
            feedbackKeys.add(key);
            feedbacks.add(feedback);
        } else {
            feedbackKeys.add(index, key);
            feedbacks.add(index, feedback);
        }
        // The host is set before activation, and activation happens here only if the part is
        // already active; otherwise onActivated activates the feedback later.
        feedback.setHost(this);
        if (getStatus().isActive()) {
            feedback.activate();
        }
    }

    public void uninstallFeedback(Object key) {
        int index = feedbackKeys.indexOf(key);
        if (index < 0)
            return;
        IFeedback feedback = feedbacks.get(index);
        if (feedback == null)
            return;
        // Mirrors installFeedback: it deactivates only if the part is active, then detaches the
        // host before dropping both list entries.
        if (getStatus().isActive()) {
            feedback.deactivate();
        }
        feedback.setHost(null);
        feedbackKeys.remove(index);
        feedbacks.remove(index);
    }

    public IFeedback getFeedback(Object key) {
        if (key == null)
            return null;
        int index = feedbackKeys.indexOf(key);
        return index < 0 ? null : feedbacks.get(index);
    }

    /**
     * Feedbacks are switched on after the part and, in onDeactivated, switched off before it.
     */
    protected void onActivated() {
        super.onActivated();
        for (IFeedback feedback : feedbacks) {
            feedback.activate();
        }
    }

    protected void onDeactivated() {
        for (IFeedback feedback : feedbacks) {
            feedback.deactivate();
        }
        super.onDeactivated();
    }

    public ITracker findTracker(Point cursorLocation) {
        // A tracker from this part's feedbacks wins. Otherwise the search climbs to the parent
        // edit part, which applies the same rule further up the tree.
        for (IFeedback feedback : feedbacks) {
            ITracker tracker = feedback.findTracker(cursorLocation);
            if (tracker != null)
                return tracker;
        }
        if (getParent() != null && getParent() instanceof IEditPart) {
            ITracker tracker = ((IEditPart) getParent())
                    .findTracker(cursorLocation);
            if (tracker != null)
                return tracker;
        }
        return null;
    }

    public boolean containsPoint(Point position) {
        IFigure mainFigure = getMainFigure();
        // A main figure that is not showing never counts as a hit, but a feedback can still claim
        // the point.
        if (mainFigure != null && mainFigure.isShowing()) {
            if (mainFigure.containsPoint(position))
                return true;
        }

        for (IFeedback feedback : feedbacks) {
            if (feedback.containsPoint(position))
                return true;
        }

        return false;
    }

    protected IFigure getMainFigure() {
        return getFigure();
    }

    public void update(Object property) {
        // update() calls this with null as the property.
        updateView(property);
        updateChildren(property);
        updateFeedbacks(property);
    }

    private void updateFeedbacks(Object property) {
        for (IFeedback feedback : feedbacks) {
            feedback.update(property);
        }
    }

    public void update() {
        update(null);
    }

    protected void updateView() {
        updateView(null);
    }

    protected void updateChildren() {
        updateChildren(null);
    }

    protected void updateView(Object property) {
    }

    protected void updateChildren(Object property) {
    }

    protected void registerFigure(IFigure figure) {
        // Only a viewer implementing IGraphicalViewer2 keeps the figure-to-part map; with any
        // other viewer, registration does nothing.
        IViewer viewer = getSite().getViewer();
        if (viewer instanceof IGraphicalViewer2)
            ((IGraphicalViewer2) viewer).registerView(this, figure);
    }

    protected void unregisterFigure(IFigure figure) {
        IViewer viewer = getSite().getViewer();
        if (viewer instanceof IGraphicalViewer2)
            ((IGraphicalViewer2) viewer).unregisterView(this, figure);
    }

    public void showTargetFeedback(Request request) {
        for (IFeedback feedback : feedbacks) {
            feedback.showTargetFeedback(request);
        }
    }

    public void hideTargetFeedback(Request request) {
        for (IFeedback feedback : feedbacks) {
            feedback.hideTargetFeedback(request);
        }
    }

    public void showSourceFeedback(Request request) {
        for (IFeedback feedback : feedbacks) {
            feedback.showSourceFeedback(request);
        }
    }

    public void hideSourceFeedback(Request request) {
        for (IFeedback feedback : feedbacks) {
            feedback.hideSourceFeedback(request);
        }
    }

}
