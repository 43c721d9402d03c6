// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * A part of a topic, e.g. its notes or one of its extensions.
 */
public interface ITopicComponent {

    /**
     * @return the topic this component belongs to
     */
    ITopic getParent();

}
