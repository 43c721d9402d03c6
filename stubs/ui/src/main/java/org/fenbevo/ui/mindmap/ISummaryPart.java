// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import java.util.List;

import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * The part of a summary.
 */
public interface ISummaryPart extends IGraphicalPart {

    ISummary getSummary();

    ITopic getSummaryTopic();

    List<IBranchPart> getEnclosingBranches();

}
