// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.decorations;

import org.fenbevo.gef.draw2d.decoration.IDecoration;

/**
 * The line of a relationship, with its arrow heads.
 */
public interface IRelationshipDecoration extends IDecoration {

    IArrowDecoration getArrow1();

    IArrowDecoration getArrow2();

}
