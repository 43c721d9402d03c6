/*
 * Reads and writes one tagged text child of a topic's "org.fenbevo.ui.taskInfo" extension, for the
 * ModifyCommand base. getValue looks the text up by the tag field through
 * TaskInfoUtils.getContent. setValue writes through createExtension and getCreatedChild, or
 * deletes every child with the tag when given null. After either branch, a topic that is an
 * ICoreEventSource dispatches a "taskInfoChange" target change that carries the tag.
 */
package org.fenbevo.ui.internal.taskinfo.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

/**
 * Undoable edit of a text child of the "org.fenbevo.ui.taskInfo" extension of a topic, read as
 * TaskInfoUtils.getContent reads it; a null value removes every child with the tag.
 */
public abstract class ModifyTaskInfoContentCommand extends ModifyCommand {

    /**
     * Tag of the child element this command edits, fixed at construction; ModifyDurationCommand
     * passes "duration".
     */
    private final String tag;

    protected ModifyTaskInfoContentCommand(ITopic target, String newModalValue,
            String tag) {
        super(target, newModalValue);
        this.tag = tag;
    }

    @Override
    protected Object getValue(Object target) {
        // A target that is not an ITopic reads as null, the same value as an absent child.
        return target instanceof ITopic ? TaskInfoUtils.getContent(
                (ITopic) target, tag) : null;
    }

    @Override
    protected void setValue(Object target, Object value) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;
            if (value == null) {
                // When the topic has no task-info content there is nothing to delete, so a reset
                // on such a topic changes no data.
                ITopicExtensionElement content = TaskInfoUtils.getContent(topic);
                if (content != null)
                    content.deleteChildren(tag);
            } else {
                topic.createExtension("org.fenbevo.ui.taskInfo") //$NON-NLS-1$
                        .getContent().getCreatedChild(tag)
                        .setTextContent((String) value);
            }
            // Reached after both writes and deletions, so listeners hear of a reset as well as an
            // edit.
            if (topic instanceof ICoreEventSource) {
                ((ICoreEventSource) topic).getCoreEventSupport()
                        .dispatchTargetChange((ICoreEventSource) topic,
                                "taskInfoChange", tag); //$NON-NLS-1$
            }
        }
    }

}
