// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.style;

/**
 * An element that can carry a style of its workbook's style sheet.
 */
public interface IStyled {

    /**
     * @return the id of the element's style, or <code>null</code>
     */
    String getStyleId();

    void setStyleId(String styleId);

    /**
     * @return the type of style the element takes, e.g. "topic" or "map"
     */
    String getStyleType();

}
