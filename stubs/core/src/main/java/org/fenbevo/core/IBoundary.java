// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import org.fenbevo.core.style.IStyled;

/**
 * A boundary around a range of a topic's children.
 */
import java.util.List;

/**
 * A boundary around subtopics of a topic (the stand-in's maps hold none).
 */
public interface IBoundary extends IStyled, IRelationshipEnd, IAdaptable {

    ITopic getParent();

    List<ITopic> getEnclosingTopics();

}
