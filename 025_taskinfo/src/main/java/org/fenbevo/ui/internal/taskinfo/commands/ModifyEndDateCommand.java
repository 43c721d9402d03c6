/*
 * Supplies the generic ModifyCommand with a way to read and write a topic's end date; the
 * constructor passes it the topic and the new date text. getValue returns the text of the first
 * "end-date" child of the task-info extension, or null when the extension or child is missing.
 * setValue either deletes the end date or stores new text, then dispatches a "taskInfoChange"
 * event naming "end-date".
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
 * Undoable edit of a topic's end date. The date is stored as text in an "end-date" child of the
 * "org.fenbevo.ui.taskInfo" extension, and a null value removes it.
 */
public class ModifyEndDateCommand extends ModifyCommand {

    /**
     * newModalValue may be null, which setValue treats as clearing the end date.
     */
    public ModifyEndDateCommand(ITopic target, String newModalValue) {
        super(target, newModalValue);
        setLabel(TaskMessages.Command_ModifyEndDate);
    }

    @Override
    protected Object getValue(Object target) {
        if (target instanceof ITopic) {
            ITopic topic = (ITopic) target;
            ITopicExtension extension = topic
                    .getExtension("org.fenbevo.ui.taskInfo");
            // Reading never calls createExtension, so asking for the value of a topic without task
            // info leaves the model unchanged and yields null.
            if (extension != null) {
                ITopicExtensionElement content = extension.getContent();
                List<ITopicExtensionElement> children = content
                        .getChildren("end-date");
                // Only the first "end-date" child is read; any further ones are ignored.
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

            // The null branch deletes every "end-date" child, and a topic lacking the extension is
            // left as it is.
            if (value == null && !(value instanceof String)) {
                ITopicExtension extension = topic
                        .getExtension("org.fenbevo.ui.taskInfo");
                if (extension != null) {
                    ITopicExtensionElement content = extension.getContent();
                    content.deleteChildren(
                            "end-date");
                }
            } else {
                // A non-null value is cast to String before being stored, so callers must pass the
                // date as text; the extension and child are obtained through createExtension and
                // getCreatedChild.
                ITopicExtension extension = topic.createExtension(
                        "org.fenbevo.ui.taskInfo");
                ITopicExtensionElement ele = (ITopicExtensionElement) extension
                        .getContent().getCreatedChild(
                                "end-date");
                ele.setTextContent((String) value);
            }
            // The event is dispatched on both branches, even when there was nothing to delete.
            fireCoreEvent(topic);
        }
    }

    /**
     * Only topics that implement ICoreEventSource are notified.
     */
    private void fireCoreEvent(ITopic topic) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange",
                            "end-date");
        }
    }

}
