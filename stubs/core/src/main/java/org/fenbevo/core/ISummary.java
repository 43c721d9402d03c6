// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import org.fenbevo.core.style.IStyled;

/**
 * A summary of a range of a topic's children.
 */
public interface ISummary extends IStyled {

}
