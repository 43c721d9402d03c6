// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values of a viewer; listeners of a name hear when its value changes.
 */
public class Properties {

    private final Map<String, Object> values = new HashMap<String, Object>();

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public void set(String key, Object value) {
        Object oldValue = values.put(key, value);
        support.firePropertyChange(key, oldValue, value);
    }

    public void addPropertyChangeListener(String key, PropertyChangeListener listener) {
        support.addPropertyChangeListener(key, listener);
    }

    public void removePropertyChangeListener(String key, PropertyChangeListener listener) {
        support.removePropertyChangeListener(key, listener);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

}
