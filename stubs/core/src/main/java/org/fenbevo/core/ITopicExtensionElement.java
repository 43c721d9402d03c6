// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.util.List;

/**
 * An element of a topic extension's content: a tag name, attributes, a text and child elements.
 */
public interface ITopicExtensionElement {

    /**
     * @return the tag name
     */
    String getName();

    /**
     * @return the topic whose extension the element was made in
     */
    ITopic getTopic();

    /**
     * @return the parent element, or <code>null</code> for the content root or a deleted element
     */
    ITopicExtensionElement getParent();

    /**
     * @return all child elements in order; a copy
     */
    List<ITopicExtensionElement> getChildren();

    /**
     * @return the child elements with the tag name in order; a copy
     */
    List<ITopicExtensionElement> getChildren(String name);

    /**
     * @return the first child with the tag name, or <code>null</code>
     */
    ITopicExtensionElement getFirstChild(String name);

    /**
     * Creates a child with the tag name and appends it.
     */
    ITopicExtensionElement createChild(String name);

    /**
     * @return the first child with the tag name, created and appended when there is none
     */
    ITopicExtensionElement getCreatedChild(String name);

    /**
     * Inserts the element at the index (-1 or out of range appends). An element that has a parent
     * is first removed from it.
     */
    void addChild(ITopicExtensionElement child, int index);

    void deleteChild(ITopicExtensionElement child);

    /**
     * Deletes every child with the tag name.
     */
    void deleteChildren(String name);

    /**
     * Deletes every child.
     */
    void deleteChildren();

    /**
     * @return the text, or <code>null</code> when none is set
     */
    String getTextContent();

    void setTextContent(String text);

    /**
     * @return the attribute value, or <code>null</code> when it is not set
     */
    String getAttribute(String key);

    /**
     * @param value
     *            the value; <code>null</code> removes the attribute
     */
    void setAttribute(String key, String value);

}
