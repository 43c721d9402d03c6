/*
 * Reorders the group elements under the "groups" element of the topic's
 * "org.fenbevo.ui.ideafactory" extension, as an undoable command. The first redo gets or creates
 * the extension and its "groups" child, then saves the current "group" children. Each redo empties
 * that parent and adds the given elements in list order. Undo empties it and adds the saved
 * elements back. Both directions fire "ideaGroupReorder" with the parent as the target.
 */
package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

public class ReorderIdeaGroupsCommand extends SourceCommand {

    private ITopic rootTopic;

    private List<ITopicExtensionElement> groupElements;

    private ITopicExtensionElement parent;

    private List<ITopicExtensionElement> oldGroupElements;

    public ReorderIdeaGroupsCommand(ITopic rootTopic, List<ITopicExtensionElement> groupElements) {
        super(rootTopic);
        this.rootTopic = rootTopic;
        // The caller's list is copied so that later edits to it do not change what redo applies.
        this.groupElements = new ArrayList<ITopicExtensionElement>(groupElements);
        setLabel(IdeaFactoryMessages.ReorderIdeaGroupsCommand_Reorder_Idea_Group);
    }

    @Override
    public void redo() {
        if (!canRedo()) {
            return;
        }

        if (parent == null) {
            ITopicExtension ext = rootTopic
                    .createExtension("org.fenbevo.ui.ideafactory"); //$NON-NLS-1$
            ITopicExtensionElement content = ext.getContent();
            parent = (ITopicExtensionElement) content
                    .getCreatedChild("groups"); //$NON-NLS-1$
        }

        if (oldGroupElements == null) {
            // This must be read before deleteChildren runs below, because undo rebuilds the parent
            // from this saved list.
            oldGroupElements = parent.getChildren("group"); //$NON-NLS-1$
        }

        // The parent is rebuilt instead of merged with its old children, so the result follows
        // groupElements one by one. For example, a requested order of [B, A] ends as B then A,
        // whatever order existed before.
        parent.deleteChildren();
        for (ITopicExtensionElement groupElement : groupElements) {
            parent.addChild(groupElement, -1);
        }

        fireCoreEvent(rootTopic, "ideaGroupReorder"); //$NON-NLS-1$

        super.redo();
    }

    @Override
    public void undo() {
        if (!canUndo()) {
            return;
        }

        // Undo empties the parent again and adds the saved elements back in the order they were
        // read on the first redo.
        parent.deleteChildren();
        for (ITopicExtensionElement groupElement : oldGroupElements) {
            parent.addChild(groupElement, -1);
        }

        fireCoreEvent(rootTopic, "ideaGroupReorder"); //$NON-NLS-1$

        super.undo();
    }

    private void fireCoreEvent(ITopic topic, String eventType) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic, eventType, parent);
        }
    }

}
