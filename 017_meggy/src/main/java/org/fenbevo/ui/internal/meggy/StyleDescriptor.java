/*
 * Collects weighted votes for the properties of one style type, keeping one PropertySelector per
 * key, and turns them into a style in which each key gets its winning value.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.HashMap;
import java.util.Map;

import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;

public class StyleDescriptor {

    private final String type;

    private final Map<String, PropertySelector> properties;

    public StyleDescriptor(String type) {
        this.type = type;
        this.properties = new HashMap<String, PropertySelector>();
    }

    public String getType() {
        return type;
    }

    public void add(String key, String value, int weight) {
        PropertySelector property = properties.get(key);
        if (property == null) {
            property = new PropertySelector();
            properties.put(key, property);
        }
        property.add(value, weight);
    }

    /**
     * Creates a style of the stored type on the given sheet, sets each key to its selector's
     * result, and adds the style under "automatic-styles"; if no keys were collected, the style
     * has no properties.
     */
    public IStyle createStyle(IStyleSheet styleSheet) {
        IStyle style = styleSheet.createStyle(type);
        for (Map.Entry<String, PropertySelector> entry : properties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().getResult();
            style.setProperty(key, value);
        }
        styleSheet.addStyle(style, "automatic-styles"); //$NON-NLS-1$
        return style;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

}
