package org.fenbevo.ui.gantt2.gefext;

import org.fenbevo.gef.ILayerManager;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.mindmap.IConnectionPart;

/**
 * Makes and removes the parts of connections between node parts; a connection whose ends have no
 * part yet waits until they come.
 */
public interface IConnectionManager {

    void createConnection(Object connection, Object source, Object target);

    void deleteConnection(IConnectionPart connectionPart);

    void addPendingSource(Object source, Object connection, Object target);

    void addPendingTarget(Object target, Object connection, Object source);

    void removePendingSource(Object source, Object connection, Object target);

    void removePendingTarget(Object target, Object connection, Object source);

    void removeAllPendingSources(Object target);

    void removeAllPendingTargets(Object source);

    void solvePendingSource(Object source);

    void solvePendingTarget(Object target);

    IPart getParent();

    ILayerManager getLayerManager();

}
