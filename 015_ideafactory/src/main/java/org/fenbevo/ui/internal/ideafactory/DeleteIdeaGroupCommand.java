/*
 * Removes a group element from its parent and clears group_id on its ideas on redo. Undo reinserts
 * the same element at its former position and sets those ideas' group_id back to the group's id
 * attribute. The ideaGroupDeleted and ideaGroupAdded events carry the group.
 */
package org.fenbevo.ui.internal.ideafactory;

import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

/**
 * Undoable command that removes an idea group; its ideas stay, without a group.
 */
public class DeleteIdeaGroupCommand extends SourceCommand {

    private ITopic rootTopic;

    private ITopicExtensionElement group;

    private ITopicExtensionElement parent;

    private List<ITopicExtensionElement> ideas;

    private int index;

    public DeleteIdeaGroupCommand(ITopic rootTopic, ITopicExtensionElement group) {
        super(rootTopic);
        this.rootTopic = rootTopic;
        this.group = group;
        // Taken when the command is made, so the group must still be attached at that point; undo
        // needs it after the group has been detached.
        this.parent = group.getParent();
        setLabel(IdeaFactoryMessages.DeleteIdeaGroupCommand_Name);
    }

    @Override
    public void redo() {
        if (!canRedo())
            return;

        // Ideas and position are read on each redo before anything changes. For example, deleting
        // the second of three groups stores index 1, and undo inserts the group back at 1.
        ideas = IdeaUtils.getGroupIdeas(group);
        index = parent.getChildren("group").indexOf(group); //$NON-NLS-1$
        for (ITopicExtensionElement idea : ideas)
            idea.setAttribute("group_id", null); //$NON-NLS-1$
        parent.deleteChild(group);

        fireCoreEvent("ideaGroupDeleted"); //$NON-NLS-1$
        super.redo();
    }

    @Override
    public void undo() {
        if (!canUndo())
            return;

        parent.addChild(group, index);
        for (ITopicExtensionElement idea : ideas)
            idea.setAttribute("group_id", group.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$

        fireCoreEvent("ideaGroupAdded"); //$NON-NLS-1$
        super.undo();
    }

    private void fireCoreEvent(String eventType) {
        if (rootTopic instanceof ICoreEventSource) {
            ((ICoreEventSource) rootTopic).getCoreEventSupport().dispatchTargetChange(
                    (ICoreEventSource) rootTopic, eventType, group);
        }
    }

}
