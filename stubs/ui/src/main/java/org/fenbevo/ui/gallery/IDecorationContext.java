// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

/**
 * The viewer properties that a decoration may read.
 */
public interface IDecorationContext {

    Object getProperty(String key, Object defaultValue);

}
