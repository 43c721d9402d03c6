// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import org.fenbevo.gef.part.IGraphicalPart;

/**
 * The part of an icon on a topic that shows a tip and may run an action.
 */
public interface IIconTipPart extends IGraphicalPart {

}
