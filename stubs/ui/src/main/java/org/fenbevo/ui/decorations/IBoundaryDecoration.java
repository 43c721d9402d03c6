// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.decorations;

import org.fenbevo.gef.draw2d.decoration.IDecoration;

/**
 * The shape of a boundary.
 */
public interface IBoundaryDecoration extends IDecoration {

}
