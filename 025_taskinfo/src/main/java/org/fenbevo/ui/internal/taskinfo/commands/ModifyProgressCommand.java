/*
 * Supplies the generic ModifyCommand with a topic's progress as an Integer, or null for no
 * progress. The value is kept as decimal text in the extension. getValue parses the first
 * "progress" child back into an Integer. setValue either replaces all "progress" children with a
 * single new one or deletes them. Both branches end with a "taskInfoChange" event naming
 * "progress".
 */
package org.fenbevo.ui.internal.taskinfo.commands;

import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable edit of a topic's progress. Progress is kept as decimal text in a "progress" child of
 * the "org.fenbevo.ui.taskInfo" extension.
 */
public class ModifyProgressCommand extends ModifyCommand {

    public ModifyProgressCommand(ITopic target, int newmodalValue) {
        // A negative input is the signal for clearing: -1 becomes null, so setValue removes the
        // progress, while 0 or 50 are boxed and stored as given.
        super(target, newmodalValue < 0 ? null : Integer.valueOf(newmodalValue));
        setLabel(TaskMessages.Command_ModifyProgress);
    }

    @Override
    protected Object getValue(Object target) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;
            ITopicExtension extension = topic
                    .getExtension("org.fenbevo.ui.taskInfo");
            if (extension != null) {
                ITopicExtensionElement content = extension.getContent();
                List<ITopicExtensionElement> children = content
                        .getChildren("progress");
                if (!children.isEmpty()) {
                    String t = children.get(0).getTextContent();
                    // Text that does not parse as an int, for example "abc", yields null, the same
                    // answer as when no progress is stored, instead of propagating the exception.
                    try {
                        return Integer.parseInt(t);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void setValue(Object target, Object value) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;

            // Only an Integer takes the writing branch; null and any other type go to the removal
            // branch.
            if (value != null && value instanceof Integer) {
                ITopicExtension extension = topic.createExtension(
                        "org.fenbevo.ui.taskInfo");
                ITopicExtensionElement content = extension.getContent();
                // Old "progress" children are deleted before a new one is created, so afterwards
                // exactly one remains; the value 75 is written as the text "75".
                content.deleteChildren("progress");
                ITopicExtensionElement ele = (ITopicExtensionElement) content
                        .createChild("progress");
                ele.setTextContent(String.valueOf(value));
            } else {
                ITopicExtension extension = topic
                        .getExtension("org.fenbevo.ui.taskInfo");
                // Clearing a topic that has no extension changes nothing, though the event is
                // still dispatched below.
                if (extension != null) {
                    ITopicExtensionElement content = extension.getContent();
                    content.deleteChildren(
                            "progress");
                }
            }
            fireCoreEvent(topic);
        }
    }

    /**
     * Topics that are not ICoreEventSource are modified without any event.
     */
    private void fireCoreEvent(ITopic topic) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange",
                            "progress");
        }
    }

}
