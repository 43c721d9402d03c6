// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import org.fenbevo.gef.part.IGraphicalPart;

/**
 * The part that folds or unfolds a branch.
 */
public interface IPlusMinusPart extends IGraphicalPart {

}
