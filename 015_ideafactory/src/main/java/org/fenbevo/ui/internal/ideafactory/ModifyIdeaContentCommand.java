/*
 * Replaces the text of one idea element as an undoable command on the root topic. The first redo
 * saves the idea's old text and its position among its parent's "idea" children, and later redos
 * reuse both. Every change, forward or back, fires an "ideaModified" indexed event on the root
 * topic that carries that position.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

public class ModifyIdeaContentCommand extends SourceCommand {

    private ITopic rootTopic;

    private ITopicExtensionElement modifiedIdea;

    private String content;

    private String oldContent;

    /**
     * Stays -1 until the first redo. It also stays -1 if indexOf does not find the idea among its
     * parent's "idea" children.
     */
    private int index = -1;

    public ModifyIdeaContentCommand(ITopic rootTopic, ITopicExtensionElement modifiedIdea, String content) {
        super(rootTopic);
        this.rootTopic = rootTopic;
        this.modifiedIdea = modifiedIdea;
        this.content = (content == null ? "" : content); //$NON-NLS-1$
        setLabel(IdeaFactoryMessages.ModifyIdeaContentCommand_Modify_Idea_Content);
    }

    @Override
    public void redo() {
        if (!canRedo()) {
            return;
        }

        // The old text is read only while oldContent is still null. Because of this, a redo after
        // an undo keeps the text from before the first run and does not save the new text as the
        // old one.
        if (oldContent == null) {
            oldContent = modifiedIdea.getTextContent();

            ITopicExtensionElement parent = (ITopicExtensionElement) modifiedIdea.getParent();
            index = parent.getChildren("idea").indexOf(modifiedIdea); //$NON-NLS-1$
        }

        modifiedIdea.setTextContent(content);
        fireCoreEvent(rootTopic, "ideaModified"); //$NON-NLS-1$
        super.redo();
    }

    @Override
    public void undo() {
        if (!canUndo()) {
            return;
        }

        if (oldContent != null) {
            modifiedIdea.setTextContent(oldContent);
            fireCoreEvent(rootTopic, "ideaModified"); //$NON-NLS-1$
        }

        super.undo();
    }

    /**
     * The event is sent only when the topic is an ICoreEventSource; for any other topic the text
     * still changes, but no listener is told.
     */
    private void fireCoreEvent(ITopic topic, String eventType) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchIndexedTargetChange((ICoreEventSource) topic, eventType, modifiedIdea, index);
        }
    }
}
