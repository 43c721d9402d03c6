// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import org.fenbevo.gef.part.IGraphicalPart;

/**
 * The part of a relationship.
 */
public interface IRelationshipPart extends IGraphicalPart {

}
