// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * Data that a plug-in keeps with a workbook, under its provider name.
 */
public interface IWorkbookExtension {

    String getProviderName();

    /**
     * @return the root element of the content, whose <code>toString()</code> is its XML text
     */
    IWorkbookExtensionElement getContent();

    /**
     * Replaces the content with the element tree of the XML text (<code>null</code> empties it).
     */
    void setContent(String content);

    void addResourceRef(IResourceRef ref);

    void removeResourceRef(IResourceRef ref);

}
