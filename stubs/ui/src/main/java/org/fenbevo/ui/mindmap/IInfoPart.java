// Host stand-in: the part of a topic's info area in the host's mind-map editor.
package org.fenbevo.ui.mindmap;

import org.fenbevo.gef.part.IGraphicalPart;

/**
 * Shows the info items of a topic.
 */
public interface IInfoPart extends IGraphicalPart {

    /**
     * Shows the info items' current state.
     */
    void refresh();

}
