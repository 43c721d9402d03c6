// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.util.List;

/**
 * Data that a plug-in keeps on a topic under its provider name, as a tree of content elements.
 */
public interface ITopicExtension extends ITopicComponent {

    String getProviderName();

    /**
     * @return the root content element; never <code>null</code>
     */
    ITopicExtensionElement getContent();

    /**
     * @return the resource references in the order they were added; a copy
     */
    List<IResourceRef> getResourceRefs();

    void addResourceRef(IResourceRef ref);

}
