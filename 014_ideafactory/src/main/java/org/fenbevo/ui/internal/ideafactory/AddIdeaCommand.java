/*
 * Adds one idea element to the root topic's extension as an undoable step. The first redo creates
 * the element and sets its text. Later redos put that same element back at its remembered
 * position, and undo removes it. After each change, the root topic dispatches an indexed core
 * event naming the idea and its position, but only when the topic is an event source.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

/**
 * Undoable command that appends one idea element under the root topic's "org.fenbevo.ui.ideafactory"
 * extension, inside its "ideas" child.
 */
public class AddIdeaCommand extends SourceCommand {

    private ITopic rootTopic;

    private String ideaContent;

    private ITopicExtensionElement addedIdea;

    private ITopicExtensionElement parent;
    
    private int index;
    
    public AddIdeaCommand(ITopic rootTopic, String ideaContent) {
        this.rootTopic = rootTopic;
        this.ideaContent = ideaContent;
        setLabel(IdeaFactoryMessages.AddIdeaCommand_LabelText);
    }

    public void redo() {
        if (!canRedo())
            return;

        parent = rootTopic
                .createExtension("org.fenbevo.ui.ideafactory").getContent() //$NON-NLS-1$
                .getCreatedChild("ideas");//$NON-NLS-1$
        if(addedIdea== null) {
            addedIdea = parent.createChild("idea");//$NON-NLS-1$
            addedIdea.setTextContent(ideaContent);
            // Counted after the add, so index - 1 is the position of the last child: with three
            // children after the add, index is 3, and position 2 is reused by later redos and by
            // events.
            index = parent.getChildren().size();
        }
        else {
            parent.addChild(addedIdea, index - 1);
        }
        
        fireCoreEvent(rootTopic, "ideaAdded"); //$NON-NLS-1$
        super.redo();
    }

    public void undo() {
        if (!canUndo())
            return;

        parent.deleteChild(addedIdea);
        
        fireCoreEvent(rootTopic, "ideaDeleted"); //$NON-NLS-1$
        super.undo();
    }
    
    /**
     * Uses the same index - 1 as redo, so listeners get one position for both the add and its
     * undo.
     */
    private void fireCoreEvent(ITopic topic, String eventType) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                        .dispatchIndexedTargetChange((ICoreEventSource) topic, eventType, addedIdea, index - 1); 
        }
    }

}
