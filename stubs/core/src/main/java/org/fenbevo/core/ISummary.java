// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import org.fenbevo.core.style.IStyled;

/**
 * A summary of a range of a topic's children.
 */
import java.util.List;

/**
 * A summary of subtopics of a topic, with its summary topic (the stand-in's maps hold none).
 */
public interface ISummary extends IStyled, ISheetComponent, IAdaptable {

    ITopic getParent();

    ITopic getTopic();

    List<ITopic> getEnclosingTopics();

}
