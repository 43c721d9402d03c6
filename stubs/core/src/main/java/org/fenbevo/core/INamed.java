// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * An element that carries a display name.
 */
public interface INamed {

    String getName();

}
