// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import org.fenbevo.core.IBoundary;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * The part of a boundary.
 */
public interface IBoundaryPart extends IGraphicalPart {

    IBoundary getBoundary();

}
