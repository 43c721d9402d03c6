package org.fenbevo.ui.gantt2.gefext;

/**
 * Computes the path of a connection from its anchors.
 */
public interface IConnectionRouter {

    void route(IConnection connection);

    void invalidate(IConnection connection);

}
