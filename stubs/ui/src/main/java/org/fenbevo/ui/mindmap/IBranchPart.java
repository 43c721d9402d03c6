// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.ui.decorations.IBranchConnections;

/**
 * The branch of a topic in a mind-map viewer: the topic with its subtopics, summaries and
 * boundaries, the lines to its subtopics, its info area and its plus-minus.
 */
public interface IBranchPart {

    IFigure getFigure();

    ITopicPart getTopicPart();

    List<ISummaryPart> getSummaries();

    List<IBoundaryPart> getBoundaries();

    IBranchConnections getConnections();

    /**
     * @return the info area, or <code>null</code>
     */
    IInfoPart getInfoPart();

    /**
     * @return the plus-minus that folds the branch, or <code>null</code>
     */
    IPlusMinusPart getPlusMinus();

}
