// Host stand-in: the property source of the host's property editing.
package org.fenbevo.ui.properties;

/**
 * An object whose properties can be read and changed by id.
 */
public interface IPropertySource {

    Object getPropertyValue(Object id);

    void setPropertyValue(Object id, Object value);

}
