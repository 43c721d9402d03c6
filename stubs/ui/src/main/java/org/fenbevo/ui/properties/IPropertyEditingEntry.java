// Host stand-in: an entry of the host's property editing viewers.
package org.fenbevo.ui.properties;

import org.eclipse.core.runtime.IAdaptable;

/**
 * One row of a property viewer; it adapts to its {@link IPropertySource} and its
 * {@link IPropertyDescriptor}.
 */
public interface IPropertyEditingEntry extends IAdaptable {

}
