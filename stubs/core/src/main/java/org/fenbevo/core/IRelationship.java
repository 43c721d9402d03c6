// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import org.fenbevo.core.style.IStyled;

/**
 * A relationship line between two elements of a sheet.
 */
public interface IRelationship extends IStyled {

}
