// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.util;

/**
 * A key and its value.
 */
public class Property {

    public final String key;

    public final String value;

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
