// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * What a relationship can join: a topic or a boundary.
 */
public interface IRelationshipEnd extends ISheetComponent {

}
