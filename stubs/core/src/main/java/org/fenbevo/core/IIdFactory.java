// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * Makes the unique ids of model elements.
 */
public interface IIdFactory {

    String createId();

}
