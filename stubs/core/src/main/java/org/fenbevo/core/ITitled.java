// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * An element that carries a title text.
 */
public interface ITitled {

    /**
     * @return the title text, or an empty string when no title is set
     */
    String getTitleText();

    /**
     * @param titleText
     *            the new title text, or <code>null</code> to clear it
     */
    void setTitleText(String titleText);

    boolean hasTitle();

}
