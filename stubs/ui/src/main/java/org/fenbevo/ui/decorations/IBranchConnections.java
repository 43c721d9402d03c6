// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.decorations;

import org.fenbevo.gef.draw2d.decoration.IDecoration;

/**
 * The lines of a branch to its subtopics, one decoration each.
 */
public interface IBranchConnections extends IDecoration {

    /**
     * @return the line to the subtopic at that index, or <code>null</code>
     */
    IDecoration getDecoration(int index);

}
