/*
 * Draws a dependency between two task bars as a connection whose end sides follow the dependency
 * type and whose visibility follows the bars' dates and showing state. Core events on the model
 * are registered in installModelListeners and handled on the display thread: a "type" event
 * redraws the ends, while a "task-id" event reattaches the connection to the part of the new
 * predecessor or hands it to the connection manager as pending. Whenever either end node changes,
 * listeners for "start-date" and "end-date" are moved from the old task bar to the new one, and
 * each such date change triggers an update.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRequestHandler;
import org.fenbevo.ui.gantt2.gefext.ConnectionPart;
import org.fenbevo.ui.gantt2.gefext.IConnectionManager;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.mindmap.INodePart;

public class DependencyConnectionPart extends ConnectionPart implements
        ICoreEventListener, PropertyChangeListener {

    /**
     * Holds the core-event registration made in installModelListeners; it is null while no
     * listeners are installed, so uninstallModelListeners can skip the unregister step.
     */
    private ICoreEventRegister eventRegister = null;

    public DependencyConnectionPart(Object model) {
        setModel(model);
        setFigure(createFigure());
        // The "selectable role" name is also the role under which declareEditPolicies installs the
        // dialog-opening policy.
        installFeedback("selectable role",
                new DependencySelectionFeedback());
        installFeedback("movable role",
                new DependencyAnchorsFeedback());
    }

    public Dependency getDependency() {
        return (Dependency) getModel();
    }

    /**
     * Model and figure are registered after the superclass, and unregister removes them in the
     * reverse order.
     */
    protected void register() {
        super.register();
        registerModel(getModel());
        registerFigure(getMainFigure());
    }

    protected void unregister() {
        unregisterFigure(getMainFigure());
        unregisterModel(getModel());
        super.unregister();
    }

    protected IFigure createFigure() {
        // The arrow decoration is a child of the dependency figure and uses it as host, so it is
        // drawn as part of the connection.
        DependencyFigure figure = new DependencyFigure();

        DependencyArrowDecoration arrow = new DependencyArrowDecoration();
        arrow.setHost(figure);
        figure.add(arrow);

        return figure;
    }

    protected void installModelListeners() {
        super.installModelListeners();

        Object model = getModel();
        eventRegister = new CoreEventRegister(model, this);
        registerCoreEvents(model, eventRegister);
    }

    /**
     * Only "type" and "task-id" are subscribed; handleCoreEvent ignores any other event type.
     */
    protected void registerCoreEvents(Object source, ICoreEventRegister register) {
        register.register("type");
        register.register("task-id");
    }

    protected void sourceNodeChanged(INodePart node, INodePart oldNode) {
        super.sourceNodeChanged(node, oldNode);
        rehookNodePropertyChange(node, oldNode);
    }

    protected void targetNodeChanged(INodePart node, INodePart oldNode) {
        super.targetNodeChanged(node, oldNode);
        rehookNodePropertyChange(node, oldNode);
    }

    /**
     * Only TaskBarPart ends get date listeners. Removing from the old node before adding to the
     * new one means that passing the same node as both leaves one registration per property. The
     * closing update re-evaluates visibility for the new pair of ends.
     */
    private void rehookNodePropertyChange(INodePart node, INodePart oldNode) {
        if (oldNode instanceof TaskBarPart) {
            PropertyChangeSupport support = ((TaskBarPart) oldNode)
                    .getTaskBar().getPropertyChangeSupport();
            support.removePropertyChangeListener("start-date", this);
            support.removePropertyChangeListener("end-date", this);
        }
        if (node instanceof TaskBarPart) {
            PropertyChangeSupport support = ((TaskBarPart) node).getTaskBar()
                    .getPropertyChangeSupport();
            support.addPropertyChangeListener("start-date", this);
            support.addPropertyChangeListener("end-date", this);
        }
        update();
    }

    /**
     * Releases the core-event registration and clears the field, so a second call does nothing.
     */
    protected void uninstallModelListeners() {
        if (eventRegister != null) {
            eventRegister.unregisterAll();
            eventRegister = null;
        }
        super.uninstallModelListeners();
    }

    /**
     * Refreshes once on activation so orientation and visibility are set before any event arrives.
     */
    protected void onActivated() {
        super.onActivated();
        update();
    }

    protected void updateView(Object property) {
        DependencyFigure figure = (DependencyFigure) getFigure();

        // A null property refreshes everything; otherwise only the branch matching the changed
        // property runs. Type codes map to sides: "FS" leaves the source's east side and enters
        // the target's west side, while "SS" uses the west side at both ends. An unknown type
        // leaves the orientations unchanged.
        if (property == null || "type".equals(property)) {
            String type = getDependency().getType();
            if ("FS".equals(type)) {
                figure.setSourceOrientation(PositionConstants.EAST);
                figure.setTargetOrientation(PositionConstants.WEST);
            } else if ("FF".equals(type)) {
                figure.setSourceOrientation(PositionConstants.EAST);
                figure.setTargetOrientation(PositionConstants.EAST);
            } else if ("SF".equals(type)) {
                figure.setSourceOrientation(PositionConstants.WEST);
                figure.setTargetOrientation(PositionConstants.EAST);
            } else if ("SS".equals(type)) {
                figure.setSourceOrientation(PositionConstants.WEST);
                figure.setTargetOrientation(PositionConstants.WEST);
            }
        }

        if (property == null || "start-date".equals(property)
                || "end-date".equals(property)) {
            // The connection is shown only when both ends are task bars that have dates and whose
            // bar figures are showing; a missing end hides it.
            figure.setVisible(isTaskBarVisible(getSourceNode())
                    && isTaskBarVisible(getTargetNode()));
        }
    }

    private boolean isTaskBarVisible(INodePart node) {
        if (node != null && node instanceof TaskBarPart
                && ((TaskBarPart) node).getTaskBar().hasDates()
                && ((TaskBarPart) node).getBarFigure().isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * syncExec runs the work on the default display's thread and blocks the caller until it
     * finishes, so events from other threads still touch the figures only on the UI thread.
     */
    public void handleCoreEvent(CoreEvent event) {
        final String type = event.getType();

        if ("type".equals(type)) {
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    update(type);
                }
            });
        } else if ("task-id".equals(type)) {
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    handlePredecessorChange();
                }
            });
        }
    }

    /**
     * Only an active INodePart registered for the new predecessor topic is accepted as the new
     * source; any other result falls through to deleting the connection.
     */
    private void handlePredecessorChange() {
        Dependency dependency = getDependency();
        ITopic predecessor = dependency.getPredecessor();
        if (predecessor != null) {
            IPart predecessorPart = getSite().getViewer().getPartRegistry()
                    .getPartByModel(predecessor);
            if (predecessorPart != null
                    && predecessorPart.getStatus().isActive()
                    && predecessorPart instanceof INodePart) {
                changeSourceNode((INodePart) predecessorPart);
                return;
            }
        }

        // No active part for the new predecessor: drop this connection and
        // wait for its source to appear
        IConnectionManager connectionManager = (IConnectionManager) getSite()
                .getRoot().getAdapter(IConnectionManager.class);
        // When the root offers no connection manager, the connection stays attached to its current
        // source.
        if (connectionManager != null) {
            connectionManager.deleteConnection(this);
            // The pending entry pairs the dependency's task id with the dependency and its
            // successor's id.
            connectionManager.addPendingSource(dependency.getTaskId(),
                    dependency, dependency.getSuccessor().getId());
        }
    }

    /**
     * The new source is set before the connection is detached from the old node and attached to
     * the new one; a null old source skips the detach.
     */
    private void changeSourceNode(INodePart newSource) {
        INodePart oldSource = getSourceNode();
        setSourceNode(newSource);
        if (oldSource != null) {
            oldSource.removeSourceConnection(this);
        }
        newSource.addSourceConnection(this);
    }

    /**
     * The property name, "start-date" or "end-date", is passed on as the changed property, which
     * selects the visibility refresh.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        update(evt.getPropertyName());
    }

    protected void declareEditPolicies(IRequestHandler reqHandler) {
        super.declareEditPolicies(reqHandler);
        getRequestHandler().installEditPolicy("selectable role",
                DependencySelectablePolicy.getInstance());
    }

}
