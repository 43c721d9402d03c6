// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.util.List;

/**
 * The topics from the root topic of a topic's tree down to the topic.
 */
public interface ITopicPath {

    ITopic getRootTopic();

    /**
     * @return the topics from the root down to the topic, both included
     */
    List<ITopic> toTopicList();

    /**
     * @return whether the topic lies below the given one
     */
    boolean isDescendentOf(ITopic ancestor);

}
