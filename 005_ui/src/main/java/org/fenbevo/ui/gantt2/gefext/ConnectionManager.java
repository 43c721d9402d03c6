/*
 * Creates and removes connection parts between node parts, and defers any connection whose end
 * nodes are not yet active. createConnection finds the node parts for the source and target
 * models. If both are active, it builds the connection part through the viewer's part factory and
 * wires it to both nodes; otherwise it files the request under each missing end. When a node
 * becomes available, solvePendingSource or solvePendingTarget replays the requests filed under it
 * through createConnection, which may file them again. Subclasses choose the layer that holds each
 * connection figure.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Layer;
import org.fenbevo.gef.ILayerManager;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.mindmap.IConnectionPart;
import org.fenbevo.ui.mindmap.INodePart;

public abstract class ConnectionManager implements IConnectionManager {

    /**
     * One deferred request. equals compares the connection, source and target with equals, so
     * removing with a newly built instance finds the stored one. All three values must be non-null
     * for equals to work.
     */
    private static class PendingConnection {

        private Object connection;

        private Object source;

        private Object target;

        public PendingConnection(Object connection, Object source, Object target) {
            this.connection = connection;
            this.source = source;
            this.target = target;
        }

        public Object getConnection() {
            return connection;
        }

        public Object getSource() {
            return source;
        }

        public Object getTarget() {
            return target;
        }

        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (obj == null || !(obj instanceof PendingConnection))
                return false;
            PendingConnection that = (PendingConnection) obj;
            return this.connection.equals(that.connection)
                    && this.source.equals(that.source)
                    && this.target.equals(that.target);
        }
    }

    private IPart parent;

    private ILayerManager layerManager;

    public ConnectionManager(IPart parent, ILayerManager layerManager) {
        this.parent = parent;
        this.layerManager = layerManager;
    }

    public IPart getParent() {
        return parent;
    }

    public ILayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * Requests waiting for their source node, keyed by source model; pendingTargets does the same,
     * keyed by target model. Neither map keeps an empty list, because every removal drops a key
     * once its list is empty.
     */
    private Map<Object, List<PendingConnection>> pendingSources = new HashMap<Object, List<PendingConnection>>();

    private Map<Object, List<PendingConnection>> pendingTargets = new HashMap<Object, List<PendingConnection>>();

    public void addPendingSource(Object source, Object connection, Object target) {
        List<PendingConnection> list = pendingSources.get(source);
        if (list == null) {
            list = new ArrayList<PendingConnection>();
            pendingSources.put(source, list);
        }
        // Duplicates are not checked, so filing the same request twice stores two entries.
        list.add(new PendingConnection(connection, source, target));
    }

    public void addPendingTarget(Object target, Object connection,
            Object source) {
        List<PendingConnection> list = pendingTargets.get(target);
        if (list == null) {
            list = new ArrayList<PendingConnection>();
            pendingTargets.put(target, list);
        }
        list.add(new PendingConnection(connection, source, target));
    }

    public void removePendingSource(Object source, Object connection,
            Object target) {
        List<PendingConnection> list = pendingSources.get(source);
        if (list != null) {
            // List.remove drops only the first matching entry on each call.
            list.remove(new PendingConnection(connection, source, target));
            if (list.isEmpty()) {
                pendingSources.remove(source);
            }
        }
    }

    public void removePendingTarget(Object target, Object connection,
            Object source) {
        List<PendingConnection> list = pendingTargets.get(target);
        if (list != null) {
            list.remove(new PendingConnection(connection, source, target));
            if (list.isEmpty()) {
                pendingTargets.remove(target);
            }
        }
    }

    public void removeAllPendingSources(Object target) {
        removeAllPendingConnections(pendingSources, target, true);
    }

    public void removeAllPendingTargets(Object source) {
        removeAllPendingConnections(pendingTargets, source, false);
    }

    /**
     * Removes from every list the requests whose target equals the value, or whose source does
     * when valueIsTarget is false, whatever key they are filed under. removeAllPendingSources
     * therefore drops the waiting-for-source requests that point at a given target.
     */
    private void removeAllPendingConnections(
            Map<Object, List<PendingConnection>> map, Object value,
            boolean valueIsTarget) {
        // Keys and lists are iterated through array copies, because entries are removed during the
        // loop, which would make live iterators throw ConcurrentModificationException.
        for (Object key : map.keySet().toArray()) {
            List<PendingConnection> list = map.get(key);
            for (Object pending : list.toArray()) {
                PendingConnection pc = (PendingConnection) pending;
                if (valueIsTarget ? pc.getTarget().equals(value) : pc
                        .getSource().equals(value)) {
                    list.remove(pending);
                }
            }
            if (list.isEmpty()) {
                map.remove(key);
            }
        }
    }

    public void solvePendingSource(Object source) {
        solvePendingConnections(pendingSources, source);
    }

    public void solvePendingTarget(Object target) {
        solvePendingConnections(pendingTargets, target);
    }

    private void solvePendingConnections(
            Map<Object, List<PendingConnection>> map, Object key) {
        // The list is taken out of the map before replaying, so a request that still lacks an end
        // goes into a new list, not the one being iterated. Example: with the source active and
        // the target inactive, pendingTargets holds one entry. Once the target is active,
        // solvePendingTarget creates the connection; if the source has become inactive in the
        // meantime, the request is filed under the source instead.
        List<PendingConnection> pendingConnections = map.remove(key);
        if (pendingConnections == null || pendingConnections.isEmpty())
            return;
        for (Object pendingConnection : pendingConnections.toArray()) {
            createPendingConnection((PendingConnection) pendingConnection);
        }
    }

    protected Layer getLayer(Object layerKey) {
        return getLayerManager().getLayer(layerKey);
    }

    protected IPart createPart(Object model) {
        return parent.getSite().getViewer().getPartFactory()
                .createPart(getParent(), model);
    }

    protected IPart findPart(Object model) {
        return parent.getSite().getViewer().getPartRegistry()
                .getPartByModel(model);
    }

    protected INodePart findNodePart(Object model) {
        IPart part = findPart(model);
        return part instanceof INodePart ? (INodePart) part : null;
    }

    protected void createPendingConnection(PendingConnection pendingConnection) {
        createConnection(pendingConnection.getConnection(),
                pendingConnection.getSource(), pendingConnection.getTarget());
    }

    public void createConnection(Object connection, Object source,
            Object target) {
        // Node parts are looked up by model in the viewer's part registry; a part that is not an
        // INodePart counts as missing.
        INodePart sourcePart = findNodePart(source);
        INodePart targetPart = findNodePart(target);

        boolean hasSource = isSourcePartAvailable(sourcePart);
        boolean hasTarget = isTargetPartAvailable(targetPart);
        if (hasSource && hasTarget) {
            doCreateConnection(connection, sourcePart, targetPart);
        } else {
            // Defer the connection until the missing end parts become available
            if (!hasSource) {
                addPendingSource(source, connection, target);
            }
            // When both ends are missing, the request is filed in both maps, and either map can
            // later replay it on its own.
            if (!hasTarget) {
                addPendingTarget(target, connection, source);
            }
        }
    }

    protected boolean isSourcePartAvailable(INodePart part) {
        return isPartAvailable(part);
    }

    protected boolean isTargetPartAvailable(INodePart part) {
        return isPartAvailable(part);
    }

    /**
     * A part counts as available only if it exists and its status is active.
     */
    protected boolean isPartAvailable(INodePart part) {
        if (part == null)
            return false;
        return part.getStatus().isActive();
    }

    protected boolean doCreateConnection(Object connection, INodePart source,
            INodePart target) {
        // A connection model that already has a part in the registry is not built again, and false
        // is returned.
        IPart connectionPart = findPart(connection);
        if (connectionPart != null) {
            return false;
        }
        connectionPart = createPart(connection);
        // If the factory returns something other than an IConnectionPart, nothing is wired and
        // false is returned.
        if (connectionPart instanceof IConnectionPart) {
            activateConnection((IConnectionPart) connectionPart, source, target);
            return true;
        }
        return false;
    }

    protected void activateConnection(IConnectionPart connection,
            INodePart source, INodePart target) {
        // The ends are set and both nodes learn of the connection before the parent, the figure
        // and addNotify are set up. The status is activated last, once the part is fully wired.
        connection.setSourceNode(source);
        connection.setTargetNode(target);
        source.addSourceConnection(connection);
        target.addTargetConnection(connection);
        connection.setParent(getParent());
        addConnectionView(connection);
        connection.addNotify();

        connection.getStatus().activate();
    }

    protected void addConnectionView(IConnectionPart connection) {
        // The figure goes on whichever layer the subclass picks for this connection.
        // removeConnectionView must get the same layer from getConnectionLayer to take the figure
        // off again.
        getConnectionLayer(connection).add(connection.getFigure());
    }

    protected abstract Layer getConnectionLayer(IConnectionPart connection);

    public void deleteConnection(IConnectionPart connectionPart) {
        // Undoes activateConnection in reverse order: deactivate first, then removeNotify, the
        // figure, the parent, the node links and the ends. The null checks let a connection with a
        // missing end still be removed.
        connectionPart.getStatus().deactivate();

        connectionPart.removeNotify();
        removeConnectionView(connectionPart);
        connectionPart.setParent(null);
        if (connectionPart.getTargetNode() != null)
            connectionPart.getTargetNode().removeTargetConnection(
                    connectionPart);
        if (connectionPart.getSourceNode() != null)
            connectionPart.getSourceNode()
                    .removeSourceConnection(connectionPart);
        connectionPart.setTargetNode(null);
        connectionPart.setSourceNode(null);
    }

    protected void removeConnectionView(IConnectionPart connection) {
        getConnectionLayer(connection).remove(connection.getFigure());
    }

}
