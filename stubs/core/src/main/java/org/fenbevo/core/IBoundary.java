// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import org.fenbevo.core.style.IStyled;

/**
 * A boundary around a range of a topic's children.
 */
public interface IBoundary extends IStyled {

}
