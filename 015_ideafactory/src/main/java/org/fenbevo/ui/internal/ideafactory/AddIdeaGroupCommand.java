package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.Core;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

/**
 * Undoable command that appends a titled "group" element, with a new id, to the "groups" element
 * of the root topic's idea factory extension, and moves the given ideas into it.
 */
public class AddIdeaGroupCommand extends SourceCommand {

    private ITopic rootTopic;

    private String groupName;

    private String groupId = Core.getIdFactory().createId();

    private List<ITopicExtensionElement> ideas = new ArrayList<ITopicExtensionElement>();

    private ITopicExtensionElement parent;

    private ITopicExtensionElement addedGroup;

    public AddIdeaGroupCommand(ITopic rootTopic, String groupName) {
        super(rootTopic);
        this.rootTopic = rootTopic;
        this.groupName = groupName;
        setLabel(IdeaFactoryMessages.AddIdeaGroupCommand_Name);
    }

    /**
     * The ideas (without a group) that the new group takes.
     */
    public void setIdeas(List<ITopicExtensionElement> ideas) {
        this.ideas = new ArrayList<ITopicExtensionElement>(ideas);
    }

    @Override
    public void redo() {
        if (!canRedo())
            return;

        if (addedGroup == null) {
            parent = rootTopic.createExtension("org.fenbevo.ui.ideafactory").getContent() //$NON-NLS-1$
                    .getCreatedChild("groups"); //$NON-NLS-1$
            addedGroup = parent.createChild("group"); //$NON-NLS-1$
            addedGroup.setAttribute("id", groupId); //$NON-NLS-1$
            addedGroup.setTextContent(groupName);
        } else {
            parent.addChild(addedGroup, -1);
        }
        for (ITopicExtensionElement idea : ideas)
            idea.setAttribute("group_id", groupId); //$NON-NLS-1$

        fireCoreEvent("ideaGroupAdded"); //$NON-NLS-1$
        super.redo();
    }

    @Override
    public void undo() {
        if (!canUndo())
            return;

        for (ITopicExtensionElement idea : ideas)
            idea.setAttribute("group_id", null); //$NON-NLS-1$
        parent.deleteChild(addedGroup);

        fireCoreEvent("ideaGroupDeleted"); //$NON-NLS-1$
        super.undo();
    }

    private void fireCoreEvent(String eventType) {
        if (rootTopic instanceof ICoreEventSource) {
            ((ICoreEventSource) rootTopic).getCoreEventSupport().dispatchTargetChange(
                    (ICoreEventSource) rootTopic, eventType, addedGroup);
        }
    }

}
