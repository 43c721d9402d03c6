/*
 * Removes one idea element from its parent as an undoable command and puts it back on undo. The
 * parent is captured when the command is built. Each redo records the idea's position among the
 * parent's "idea" children just before removing it, and undo reinserts the element at that
 * position. Both directions dispatch an indexed core event on the root topic when it is an event
 * source.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

public class DeleteIdeaCommand extends SourceCommand {

    private ITopic rootTopic;
    
    private ITopicExtensionElement deletedIdeaParent;
    
    private ITopicExtensionElement deletedIdea;
    
    private int index;
    
    public DeleteIdeaCommand(ITopic rootTopic, ITopicExtensionElement deletedIdea) {
        super(deletedIdea);
        this.rootTopic = rootTopic;
        this.deletedIdea = deletedIdea;
        // Captured here, before any redo runs, so undo still has the parent to reinsert into after
        // deleteChild.
        this.deletedIdeaParent = deletedIdea.getParent();
        setLabel(IdeaFactoryMessages.DeleteIdeaCommand_LabelText);
    }
    
    @Override
    public void redo() {
        
        if (!canRedo())
            return;
        
        // Measured before the deletion, since undo and both events reuse this position.
        index = deletedIdeaParent.getChildren("idea").indexOf(deletedIdea);//$NON-NLS-1$
        deletedIdeaParent.deleteChild(deletedIdea);
        fireCoreEvent(rootTopic, "ideaDeleted"); //$NON-NLS-1$
        super.redo();
    }
    
    @Override
    public void undo() {
        if (!canUndo())
            return;
        
        if(deletedIdeaParent != null) {
            deletedIdeaParent.addChild(deletedIdea, index);
            fireCoreEvent(rootTopic, "ideaAdded"); //$NON-NLS-1$
        }
        
        super.undo();
    }
    
    private void fireCoreEvent(ITopic topic, String eventType) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                        .dispatchIndexedTargetChange((ICoreEventSource) topic, eventType, deletedIdea, index); 
        }
    }

}
