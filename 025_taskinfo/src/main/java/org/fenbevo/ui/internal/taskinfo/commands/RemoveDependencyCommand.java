/*
 * Removes one predecessor element from the task-info data of its successor topic and can put it
 * back. redo detaches the dependency's element from its parent, and undo re-adds that same element
 * under the "predecessors" child at the remembered position. Each then dispatches a
 * "taskInfoChange" event naming "predecessors" before delegating to SourceCommand, whose source is
 * the successor topic.
 */
package org.fenbevo.ui.internal.taskinfo.commands;

import org.eclipse.core.runtime.Assert;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.gef.command.SourceCommand;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;

public class RemoveDependencyCommand extends SourceCommand {

    /**
     * The removed dependency; its element object is reused by undo rather than rebuilt.
     */
    private Dependency predecessor;

    /**
     * Position of the element among its parent's children, -1 until the first redo records it.
     */
    private int index = -1;

    public RemoveDependencyCommand(Dependency predecessor) {
        super(predecessor.getSuccessor());
        Assert.isNotNull(predecessor);

        this.predecessor = predecessor;
        setLabel(TaskMessages.Command_RemoveDependency);
    }

    public void redo() {
        ITopicExtensionElement element = predecessor.getElement();
        ITopicExtensionElement parent = (ITopicExtensionElement) element
                .getParent();
        // An element without a parent is not deleted, but the event and the base redo still run.
        if (parent != null) {
            // Only the first redo records the index, so repeated redo/undo cycles keep restoring
            // the element to its original slot.
            if (index < 0) {
                index = parent.getChildren().indexOf(element);
            }
            parent.deleteChild(element);
        }
        fireCoreEvent(predecessor.getSuccessor());
        super.redo();
    }

    public void undo() {
        ITopic topic = predecessor.getSuccessor();
        ITopicExtension ext = topic
                .createExtension("org.fenbevo.ui.taskInfo");
        ITopicExtensionElement content = ext.getContent();
        // Undo reaches the container through createExtension and getCreatedChild instead of the
        // element's old parent.
        ITopicExtensionElement parentElement = (ITopicExtensionElement) content
                .getCreatedChild("predecessors");
        // If redo never found a parent, index is still -1 when passed to addChild.
        parentElement.addChild(predecessor.getElement(), index);
        fireCoreEvent(topic);
        super.undo();
    }

    private void fireCoreEvent(ITopic topic) {
        if (topic instanceof ICoreEventSource) {
            ((ICoreEventSource) topic).getCoreEventSupport()
                    .dispatchTargetChange((ICoreEventSource) topic,
                            "taskInfoChange",
                            "predecessors");
        }
    }

}
