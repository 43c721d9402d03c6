// Host stand-in: the anchor listener of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

public interface IAnchorListener {

    void anchorMoved(IAnchor anchor);

}
