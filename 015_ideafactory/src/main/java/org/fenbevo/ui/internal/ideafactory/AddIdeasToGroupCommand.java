/*
 * Sets the group_id attribute of each idea to the target id on redo and puts each idea's former
 * value back on undo. Both directions fire one ideaModified event on the root topic, carrying the
 * idea list, so open viewers refresh.
 */
package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

/**
 * Undoable command that moves ideas into the group with the id, or out of any group for null.
 */
public class AddIdeasToGroupCommand extends SourceCommand {

    private ITopic rootTopic;

    private List<ITopicExtensionElement> ideas;

    private String groupId;

    private List<String> oldGroupIds = new ArrayList<String>();

    public AddIdeasToGroupCommand(ITopic rootTopic, List<ITopicExtensionElement> ideas,
            String groupId) {
        super(rootTopic);
        this.rootTopic = rootTopic;
        // Copied so that later changes to the caller's list cannot break the index pairing with
        // oldGroupIds.
        this.ideas = new ArrayList<ITopicExtensionElement>(ideas);
        this.groupId = groupId;
        setLabel(IdeaFactoryMessages.AddIdeasToGroupCommand_Label);
    }

    @Override
    public void redo() {
        if (!canRedo())
            return;

        // Cleared so that a redo after an undo records fresh values instead of appending; entry i
        // holds the former group id of idea i, null for an idea that had no group.
        oldGroupIds.clear();
        for (ITopicExtensionElement idea : ideas) {
            oldGroupIds.add(idea.getAttribute("group_id")); //$NON-NLS-1$
            idea.setAttribute("group_id", groupId); //$NON-NLS-1$
        }
        fireCoreEvent();
        super.redo();
    }

    @Override
    public void undo() {
        if (!canUndo())
            return;

        for (int i = 0; i < ideas.size(); i++)
            ideas.get(i).setAttribute("group_id", oldGroupIds.get(i)); //$NON-NLS-1$
        fireCoreEvent();
        super.undo();
    }

    private void fireCoreEvent() {
        if (rootTopic instanceof ICoreEventSource) {
            ((ICoreEventSource) rootTopic).getCoreEventSupport().dispatchTargetChange(
                    (ICoreEventSource) rootTopic, "ideaModified", ideas); //$NON-NLS-1$
        }
    }

}
