// Host stand-in: the part decorator of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

/**
 * Decorates a part's figure; the parts that have none return null.
 */
public interface IDecorator {

}
