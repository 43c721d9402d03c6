// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;

/**
 * An element of extension content. It keeps its topic after it is deleted, so that a command can
 * put it back.
 */
public class TopicExtensionElement implements ITopicExtensionElement {

    private Topic topic;

    private final String name;

    private TopicExtensionElement parent = null;

    private final List<ITopicExtensionElement> children = new ArrayList<ITopicExtensionElement>();

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    private String text = null;

    TopicExtensionElement(Topic topic, String name) {
        this.topic = topic;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ITopic getTopic() {
        return topic;
    }

    public ITopicExtensionElement getParent() {
        return parent;
    }

    public List<ITopicExtensionElement> getChildren() {
        return new ArrayList<ITopicExtensionElement>(children);
    }

    public List<ITopicExtensionElement> getChildren(String name) {
        List<ITopicExtensionElement> list = new ArrayList<ITopicExtensionElement>();
        for (ITopicExtensionElement child : children) {
            if (child.getName().equals(name))
                list.add(child);
        }
        return list;
    }

    public ITopicExtensionElement getFirstChild(String name) {
        for (ITopicExtensionElement child : children) {
            if (child.getName().equals(name))
                return child;
        }
        return null;
    }

    public ITopicExtensionElement createChild(String name) {
        TopicExtensionElement child = new TopicExtensionElement(topic, name);
        addChild(child, -1);
        return child;
    }

    public ITopicExtensionElement getCreatedChild(String name) {
        ITopicExtensionElement child = getFirstChild(name);
        if (child == null)
            child = createChild(name);
        return child;
    }

    public void addChild(ITopicExtensionElement child, int index) {
        TopicExtensionElement element = (TopicExtensionElement) child;
        for (TopicExtensionElement e = this; e != null; e = e.parent) {
            if (e == element)
                throw new IllegalArgumentException(
                        "An element cannot be added under itself"); //$NON-NLS-1$
        }
        if (element.parent != null)
            element.parent.deleteChild(element);
        if (index < 0 || index > children.size())
            index = children.size();
        children.add(index, element);
        element.parent = this;
        element.setTopic(topic);
    }

    private void setTopic(Topic topic) {
        this.topic = topic;
        for (ITopicExtensionElement child : children) {
            ((TopicExtensionElement) child).setTopic(topic);
        }
    }

    public void deleteChild(ITopicExtensionElement child) {
        if (children.remove(child))
            ((TopicExtensionElement) child).parent = null;
    }

    public void deleteChildren(String name) {
        for (ITopicExtensionElement child : getChildren(name)) {
            deleteChild(child);
        }
    }

    public void deleteChildren() {
        for (ITopicExtensionElement child : getChildren()) {
            deleteChild(child);
        }
    }

    public String getTextContent() {
        return text;
    }

    public void setTextContent(String text) {
        this.text = text;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * @return the attributes in the order they were first set; a copy
     */
    public Map<String, String> getAttributes() {
        return new LinkedHashMap<String, String>(attributes);
    }

    @Override
    public String toString() {
        return "<" + name + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
