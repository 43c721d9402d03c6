// Host stand-in: the viewer input listener of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

public interface IInputChangedListener {

    void inputChanged(IViewer viewer, Object newInput, Object oldInput);

}
