// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;

public class TopicExtension implements ITopicExtension {

    private final Topic topic;

    private final String providerName;

    private final TopicExtensionElement content;

    private final List<IResourceRef> resourceRefs = new ArrayList<IResourceRef>();

    TopicExtension(Topic topic, String providerName) {
        this.topic = topic;
        this.providerName = providerName;
        this.content = new TopicExtensionElement(topic, "content"); //$NON-NLS-1$
    }

    public ITopic getParent() {
        return topic;
    }

    public String getProviderName() {
        return providerName;
    }

    public ITopicExtensionElement getContent() {
        return content;
    }

    public List<IResourceRef> getResourceRefs() {
        return new ArrayList<IResourceRef>(resourceRefs);
    }

    public void addResourceRef(IResourceRef ref) {
        resourceRefs.add(ref);
    }

}
