package org.fenbevo.ui.internal.taskinfo.commands;

import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable edit of a topic's assignee. The name is stored as text in an "assigned-to" child of the
 * "org.fenbevo.ui.taskInfo" extension, and a null value removes it.
 */
public class ModifyAssignCommand extends ModifyCommand {

    public ModifyAssignCommand(ITopic target, String newModalValue) {
        super(target, newModalValue);
        setLabel(TaskMessages.Command_ModifyAssignee);
    }

    /**
     * Returns null when the topic has no task extension or no assigned-to child. Only the first
     * assigned-to child is read.
     */
    @Override
    protected Object getValue(Object target) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;
            ITopicExtension extension = topic
                    .getExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
            if (extension != null) {
                ITopicExtensionElement content = extension.getContent();
                List<ITopicExtensionElement> children = content
                        .getChildren("assigned-to"); //$NON-NLS-1$
                if (!children.isEmpty()) {
                    return children.get(0).getTextContent();
                }
            }
        }
        return null;
    }

    @Override
    protected void setValue(Object target, Object value) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;

            // Null deletes every assigned-to child. A topic without the task extension is left
            // unchanged.
            if (value == null) {
                ITopicExtension extension = topic
                        .getExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
                if (extension != null) {
                    ITopicExtensionElement content = extension.getContent();
                    content.deleteChildren("assigned-to"); //$NON-NLS-1$
                }
            } else {
                ITopicExtension extension = topic
                        .createExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
                ITopicExtensionElement ele = (ITopicExtensionElement) extension
                        .getContent().getCreatedChild("assigned-to"); //$NON-NLS-1$
                ele.setTextContent((String) value);
            }
            // Fired after both removal and update, so listeners refresh in either case.
            fireCoreEvent(topic);
        }
    }

    private void fireCoreEvent(ITopic topic) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange", //$NON-NLS-1$
                            "assigned-to"); //$NON-NLS-1$
        }
    }

}
