// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tree;

import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.part.EditPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRootPart;

/**
 * The root part of a tree viewer, over the part of its input.
 */
public class TreeRootPart extends EditPart implements IRootPart {

    private IViewer viewer;

    private IPart contents;

    public IViewer getViewer() {
        return viewer;
    }

    public void setViewer(IViewer viewer) {
        this.viewer = viewer;
    }

    public IPart getContents() {
        return contents;
    }

    public void setContents(IPart contents) {
        this.contents = contents;
    }

}
