// Host stand-in: the part status event of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.status;

/**
 * One change of a part's status: key holds the changed bit (see IPartStatus), newValue its new
 * state.
 */
public class StatusEvent {

    public final IPartStatus source;

    public final int key;

    public final boolean newValue;

    public StatusEvent(IPartStatus source, int key, boolean newValue) {
        this.source = source;
        this.key = key;
        this.newValue = newValue;
    }

}
