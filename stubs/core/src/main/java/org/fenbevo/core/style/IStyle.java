// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.style;

import java.util.Iterator;

import org.fenbevo.core.util.Property;

/**
 * A named set of properties of a type ("topic", "map", "boundary", "relationship", "summary" or
 * "theme"), owned by one style sheet. A theme keeps, under the name of each style family
 * ("centralTopic", "mainTopic", ...), the id of that family's default style.
 */
public interface IStyle {

    String getId();

    String getType();

    /**
     * @return the name; empty when none is set
     */
    String getName();

    void setName(String name);

    /**
     * @return the properties in the order they were first set; a copy
     */
    Iterator<Property> properties();

    /**
     * @return the family entries among the properties: family name to default style id
     */
    Iterator<Property> defaultStyles();

    String getProperty(String key);

    /**
     * @param value
     *            the new value, or <code>null</code> to remove the property
     */
    void setProperty(String key, String value);

    /**
     * @return the style whose id is kept under the family, found in the owning sheet, or
     *         <code>null</code>
     */
    IStyle getDefaultStyle(String family);

    void setDefaultStyleId(String family, String styleId);

    IStyleSheet getOwnedStyleSheet();

}
