// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.decorations;

import org.fenbevo.gef.draw2d.decoration.IDecoration;

/**
 * An arrow head of a relationship.
 */
public interface IArrowDecoration extends IDecoration {

}
