// Host stand-in: the root part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import org.fenbevo.gef.IViewer;

/**
 * The top of a viewer's part tree. It has no model; its one child is the contents part, the part
 * of the viewer's input.
 */
public interface IRootPart extends IPart {

    IViewer getViewer();

    void setViewer(IViewer viewer);

    IPart getContents();

    void setContents(IPart contents);

}
