/*
 * Replaces the title text of one idea group element as an undoable command. The first redo saves
 * the group's old title and its position among its parent's "group" children, and every later redo
 * reuses them. Redo writes the new title and undo writes the saved one. Each change fires an
 * "ideaGroupTitle" indexed event on the root topic that carries that position.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;

public class ModifyIdeaGroupTitleCommand extends SourceCommand {

    private ITopic rootTopic;

    private ITopicExtensionElement modifiedGroup;

    private String groupTitle;

    private String oldGroupTitle;

    /**
     * This is 0 until the first redo sets it. After that it is the index from indexOf, which is -1
     * if the group is not among its parent's "group" children.
     */
    private int index;

    public ModifyIdeaGroupTitleCommand(ITopic rootTopic, ITopicExtensionElement modifiedGroup, String groupTitle) {
        super(rootTopic);
        this.rootTopic = rootTopic;
        this.modifiedGroup = modifiedGroup;
        this.groupTitle = (groupTitle == null ? "" : groupTitle); //$NON-NLS-1$
        setLabel(IdeaFactoryMessages.ModifyIdeaGroupTitleCommand_Modify_Idea_Title);
    }

    @Override
    public void redo() {
        if (!canRedo()) {
            return;
        }

        // The title and index are captured only on the first redo, so a redo after an undo cannot
        // replace the saved title with the new one.
        if (oldGroupTitle == null) {
            oldGroupTitle = modifiedGroup.getTextContent();
            ITopicExtensionElement parent = (ITopicExtensionElement) modifiedGroup.getParent();
            index = parent.getChildren("group").indexOf(modifiedGroup); //$NON-NLS-1$
        }

        modifiedGroup.setTextContent(groupTitle);
        fireCoreEvent(rootTopic, "ideaGroupTitle"); //$NON-NLS-1$
        super.redo();
    }

    @Override
    public void undo() {
        if (!canUndo()) {
            return;
        }

        if (oldGroupTitle != null) {
            modifiedGroup.setTextContent(oldGroupTitle);
            fireCoreEvent(rootTopic, "ideaGroupTitle"); //$NON-NLS-1$
        }

        super.undo();
    }

    private void fireCoreEvent(ITopic topic, String eventType) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchIndexedTargetChange((ICoreEventSource) topic, eventType, modifiedGroup, index);
        }
    }

}
