// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of a viewer.
 */
public class Properties {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

}
