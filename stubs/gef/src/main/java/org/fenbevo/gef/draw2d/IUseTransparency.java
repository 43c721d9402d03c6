// Host stand-in: the transparency marker of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d;

/**
 * Marks a figure that is painted with an alpha value.
 */
public interface IUseTransparency {

}
