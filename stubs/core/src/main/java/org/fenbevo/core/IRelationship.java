// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import org.fenbevo.core.style.IStyled;

/**
 * A relationship line between two elements of a sheet.
 */
/**
 * A relationship between two ends (the stand-in's maps hold none).
 */
public interface IRelationship extends IStyled, ISheetComponent, ITitled, IAdaptable {

    IRelationshipEnd getEnd1();

    IRelationshipEnd getEnd2();

}
