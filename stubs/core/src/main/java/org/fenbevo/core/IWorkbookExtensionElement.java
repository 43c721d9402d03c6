// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.util.List;

/**
 * An element of a workbook extension's content: a tag name, attributes and child elements. An
 * element keeps its extension after it is deleted, so that it can be added back.
 */
public interface IWorkbookExtensionElement {

    IWorkbookExtension getExtension();

    IWorkbook getOwnedWorkbook();

    /**
     * @return the child elements with the tag name in order; a copy
     */
    List<IWorkbookExtensionElement> getChildren(String name);

    /**
     * @return the first child with the tag name, or <code>null</code>
     */
    IWorkbookExtensionElement getFirstChild(String name);

    /**
     * Creates a child with the tag name and appends it.
     */
    IWorkbookExtensionElement createChild(String name);

    /**
     * Inserts the element at the index (-1 or out of range appends). An element that has a parent
     * is first removed from it.
     */
    void addChild(IWorkbookExtensionElement child, int index);

    void deleteChild(IWorkbookExtensionElement child);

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
