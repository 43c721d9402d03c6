// Host stand-in: the edit policy of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.policy;

import org.fenbevo.gef.Request;

/**
 * Carries out the requests of the types it understands, on the request's targets.
 */
public interface IEditPolicy {

    boolean understands(String requestType);

    void handle(Request request);

}
