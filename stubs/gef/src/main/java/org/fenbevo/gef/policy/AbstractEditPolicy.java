// Host stand-in: the base edit policy of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.policy;

import org.fenbevo.gef.Request;

/**
 * Understands no request and handles nothing; subclasses add the request types they carry out.
 */
public abstract class AbstractEditPolicy implements IEditPolicy {

    public boolean understands(String requestType) {
        return false;
    }

    public void handle(Request request) {
    }

}
