// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.Property;

public class Style implements IStyle {

    /**
     * The style families, under whose names a theme keeps the ids of its default styles.
     */
    static final List<String> FAMILIES = Arrays.asList("map", "centralTopic", //$NON-NLS-1$ //$NON-NLS-2$
            "mainTopic", "subTopic", "calloutTopic", "floatingTopic", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "summaryTopic", "boundary", "relationship", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private final StyleSheet sheet;

    private final String id;

    private final String type;

    private String name = ""; //$NON-NLS-1$

    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    Style(StyleSheet sheet, String id, String type) {
        this.sheet = sheet;
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name; //$NON-NLS-1$
    }

    public Iterator<Property> properties() {
        return toProperties(false);
    }

    public Iterator<Property> defaultStyles() {
        return toProperties(true);
    }

    private Iterator<Property> toProperties(boolean familiesOnly) {
        List<Property> list = new ArrayList<Property>();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (!familiesOnly || FAMILIES.contains(e.getKey()))
                list.add(new Property(e.getKey(), e.getValue()));
        }
        return list.iterator();
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    public IStyle getDefaultStyle(String family) {
        String styleId = properties.get(family);
        return styleId == null ? null : sheet.findStyle(styleId);
    }

    public void setDefaultStyleId(String family, String styleId) {
        setProperty(family, styleId);
    }

    public IStyleSheet getOwnedStyleSheet() {
        return sheet;
    }

    @Override
    public String toString() {
        return "Style(" + type + ", " + name + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

}
