package org.fenbevo.ui.internal.taskinfo.commands;

import org.eclipse.core.runtime.Assert;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

/**
 * Undoable addition of one dependency to the task extension of its successor topic. The new
 * "predecessor" element goes at the end of the "predecessors" element and holds the predecessor's
 * id in its "task-id" attribute and the type in its "type" attribute.
 */
public class AddDependencyCommand extends SourceCommand {

    private ITopic topic;

    private ITopic predecessor;

    private String type;

    private ITopicExtensionElement element = null;

    public AddDependencyCommand(ITopic topic, ITopic predecessor, String type) {
        super(topic);
        Assert.isNotNull(topic);
        Assert.isNotNull(predecessor);

        this.topic = topic;
        this.predecessor = predecessor;
        this.type = type;
        setLabel(TaskMessages.Command_AddDependency);
    }

    public void redo() {
        ITopicExtension ext = topic
                .createExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
        ITopicExtensionElement parentElement = ext
                .getContent().getCreatedChild("predecessors"); //$NON-NLS-1$
        // The element is made on the first run only. A redo after undo puts the same element
        // back, so a Dependency that wraps it stays valid.
        if (element == null) {
            element = parentElement
                    .createChild("predecessor"); //$NON-NLS-1$
            element.setAttribute(Dependency.ATTR_TASK_ID, predecessor.getId());
            element.setAttribute(Dependency.ATTR_TYPE, type);
        } else {
            parentElement.addChild(element, -1);
        }
        fireCoreEvent(topic);
        super.redo();
    }

    public void undo() {
        if (element != null) {
            ITopicExtensionElement parent = element
                    .getParent();
            if (parent != null) {
                parent.deleteChild(element);
            }
        }
        fireCoreEvent(topic);
        super.undo();
    }

    private void fireCoreEvent(ITopic topic) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange", //$NON-NLS-1$
                            "predecessors"); //$NON-NLS-1$
        }
    }

}
