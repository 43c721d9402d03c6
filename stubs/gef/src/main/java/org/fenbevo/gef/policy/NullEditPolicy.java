// Host stand-in: the empty edit policy of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.policy;

/**
 * The policy that refuses every request, installed to switch a role off.
 */
public final class NullEditPolicy extends AbstractEditPolicy {

    private static final NullEditPolicy instance = new NullEditPolicy();

    private NullEditPolicy() {
    }

    public static NullEditPolicy getInstance() {
        return instance;
    }

}
