// Host stand-in: the part of a topic in the host's mind-map editor.
package org.fenbevo.ui.mindmap;

import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * Shows one topic in a mind-map viewer. Its status tells whether it is live in the viewer;
 * refresh() shows the topic's current state.
 */
public interface ITopicPart extends IGraphicalPart {

    ITopic getTopic();

    /**
     * @return the branch that the topic heads
     */
    IBranchPart getOwnerBranch();

    List<IIconTipPart> getIconTips();

}
