// Host stand-in: the property descriptor of the host's property editing.
package org.fenbevo.ui.properties;

/**
 * Describes one editable property.
 */
public interface IPropertyDescriptor {

    String getId();

    String getDisplayName();

}
