// Host stand-in: the part status listener of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.status;

public interface IStatusListener {

    void statusChanged(StatusEvent event);

}
