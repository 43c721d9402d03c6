// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * Data that a plug-in keeps on a topic under its provider name, as a tree of content elements.
 */
public interface ITopicExtension extends ITopicComponent {

    String getProviderName();

    /**
     * @return the root content element; never <code>null</code>
     */
    ITopicExtensionElement getContent();

}
