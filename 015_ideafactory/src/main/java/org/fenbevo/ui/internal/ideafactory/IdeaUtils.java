package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;

/**
 * Lookups over the "org.fenbevo.ui.ideafactory" topic extension. Ideas are "idea" children of its
 * "ideas" element, and each names its group through a "group_id" attribute.
 */
public class IdeaUtils {

    /**
     * Get group's contains ideas
     *
     * @param group - group tag element
     * @return a list of idea elements
     */
    public static List<ITopicExtensionElement> getGroupIdeas(ITopicExtensionElement group) {
        // Each missing link on the way (group, topic, extension, "ideas" element) returns an empty
        // list, never null.
        List<ITopicExtensionElement> ideas = new ArrayList<ITopicExtensionElement>();
        if (group == null) {
            return ideas;
        }

        ITopic topic = group.getTopic();
        if (topic == null) {
            return ideas;
        }

        ITopicExtension ext = topic.getExtension("org.fenbevo.ui.ideafactory"); //$NON-NLS-1$
        if (ext == null) {
            return ideas;
        }

        ITopicExtensionElement content = ext.getContent();
        ITopicExtensionElement ideaParentElement = (ITopicExtensionElement) content
                .getFirstChild("ideas"); //$NON-NLS-1$

        if (ideaParentElement == null) {
            return ideas;
        }

        List<ITopicExtensionElement> allIdeas = ideaParentElement
                .getChildren("idea"); //$NON-NLS-1$

        // A group owns an idea only when its "id" exactly equals the idea's "group_id". Matching
        // ideas keep their document order.
        String groupId = group.getAttribute("id"); //$NON-NLS-1$
        for (ITopicExtensionElement idea : allIdeas) {
            if (groupId.equals(
                    idea.getAttribute("group_id"))) { //$NON-NLS-1$
                ideas.add(idea);
            }
        }

        return ideas;
    }

    /**
     * Get group's contains ideas
     *
     * @param rootTopic topic holding the idea extension
     * @param groupId id of the group
     * @return a list of idea elements
     */
    public static List<ITopicExtensionElement> getGroupIdeas(ITopic rootTopic, String groupId) {
        List<ITopicExtensionElement> ideas = new ArrayList<ITopicExtensionElement>();
        if (rootTopic == null) {
            return ideas;
        }

        // Ideas without a group carry an empty or absent "group_id", so an empty id is turned away
        // here rather than matching those ideas.
        if (groupId == null || groupId.equals("")) { //$NON-NLS-1$
            return ideas;
        }

        ITopicExtension ext = rootTopic.getExtension("org.fenbevo.ui.ideafactory"); //$NON-NLS-1$
        if (ext == null) {
            return ideas;
        }

        ITopicExtensionElement content = ext.getContent();
        ITopicExtensionElement ideaParentElement = (ITopicExtensionElement) content
                .getFirstChild("ideas"); //$NON-NLS-1$

        if (ideaParentElement == null) {
            return ideas;
        }

        List<ITopicExtensionElement> allIdeas = ideaParentElement
                .getChildren("idea"); //$NON-NLS-1$

        // With groupId on the left, an idea that has no "group_id" simply does not match.
        for (ITopicExtensionElement idea : allIdeas) {
            if (groupId.equals(
                    idea.getAttribute("group_id"))) { //$NON-NLS-1$
                ideas.add(idea);
            }
        }

        return ideas;
    }

    /**
     * Get all no group idea elements in the rootTopic
     *
     * @param rootTopic
     * @return a list of idea elements
     */
    public static List<ITopicExtensionElement> getNoGroupIdeas(ITopic rootTopic) {
        List<ITopicExtensionElement> noGroupIdeas = new ArrayList<ITopicExtensionElement>();
        if (rootTopic == null) {
            return noGroupIdeas;
        }

        ITopicExtension ext = rootTopic.getExtension("org.fenbevo.ui.ideafactory"); //$NON-NLS-1$
        if (ext == null) {
            return noGroupIdeas;
        }

        ITopicExtensionElement content = ext.getContent();
        ITopicExtensionElement ideaParentElement = (ITopicExtensionElement) content
                .getFirstChild("ideas"); //$NON-NLS-1$

        if (ideaParentElement == null) {
            return noGroupIdeas;
        }

        List<ITopicExtensionElement> allIdeas = ideaParentElement
                .getChildren("idea"); //$NON-NLS-1$

        for (ITopicExtensionElement idea : allIdeas) {
            String ideaGroupId = idea.getAttribute("group_id"); //$NON-NLS-1$
            // An absent "group_id" and an empty one both count as ungrouped.
            if (ideaGroupId == null || ideaGroupId.equals("")) { //$NON-NLS-1$
                noGroupIdeas.add(idea);
            }
        }

        return noGroupIdeas;
    }
}
