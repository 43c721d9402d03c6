// Host stand-in: the request handler of a part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import org.fenbevo.gef.Request;
import org.fenbevo.gef.policy.IEditPolicy;

/**
 * The edit policies of one part, by role. A policy is installed either itself or by a key that
 * the part's edit domain resolves (EditDomain.getEditPolicy).
 */
public interface IRequestHandler {

    void installEditPolicy(String role, IEditPolicy policy);

    void installEditPolicy(String role, String policyKey);

    /**
     * Hands the request to the policy under the role when that policy understands it.
     */
    void handleRequest(Request request, String role);

}
