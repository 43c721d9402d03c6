package org.fenbevo.ui.internal.taskinfo.commands;

import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.DurationInfo;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable edit of a topic's duration. The duration is stored as text, in the form that
 * DurationInfo.parseDuration reads, in a "duration" child of the "org.fenbevo.ui.taskInfo"
 * extension; a null value removes it.
 */
public class ModifyDurationCommand extends ModifyCommand {

    public ModifyDurationCommand(ITopic target, DurationInfo newModalValue) {
        super(target, newModalValue == null ? null : newModalValue.toString());
        setLabel(newModalValue == null
                ? TaskMessages.ResetTaskDurationCommand_label
                : TaskMessages.ModifyTaskDurationCommand_label);
    }

    /**
     * A command that deletes the topic's duration.
     */
    public static Command createRemoveDurationCommand(ITopic target) {
        return new ModifyDurationCommand(target, null);
    }

    /**
     * Returns null when the topic has no task extension or no duration child. Only the first
     * duration child is read.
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
                        .getChildren("duration"); //$NON-NLS-1$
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

            // Null deletes every duration child. A topic without the task extension is left
            // unchanged.
            if (value == null) {
                ITopicExtension extension = topic
                        .getExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
                if (extension != null) {
                    ITopicExtensionElement content = extension.getContent();
                    content.deleteChildren("duration"); //$NON-NLS-1$
                }
            } else {
                ITopicExtension extension = topic
                        .createExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
                ITopicExtensionElement ele = (ITopicExtensionElement) extension
                        .getContent().getCreatedChild("duration"); //$NON-NLS-1$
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
                            "duration"); //$NON-NLS-1$
        }
    }

}
