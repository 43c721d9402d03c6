// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import org.fenbevo.gef.part.IPart;

/**
 * Tells which parts of a viewer can be selected.
 */
public interface ISelectionSupport {

    boolean isSelectable(IPart part);

}
