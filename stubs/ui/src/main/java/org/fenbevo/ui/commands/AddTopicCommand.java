// Host stand-in: the host's command that adds a topic under a parent topic.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.SourceCommand;

public class AddTopicCommand extends SourceCommand {

    private final ITopic parent;

    private final String type;

    private final int index;

    public AddTopicCommand(ITopic parent, ITopic topic) {
        this(parent, topic, ITopic.ATTACHED);
    }

    public AddTopicCommand(ITopic parent, ITopic topic, String type) {
        this(parent, topic, type, -1);
    }

    /**
     * Adds the topic at the index among the parent's children of the type (-1: last).
     */
    public AddTopicCommand(ITopic parent, ITopic topic, String type, int index) {
        super(topic);
        this.parent = parent;
        this.type = type;
        this.index = index;
        setLabel("Add Topic"); //$NON-NLS-1$
    }

    public void redo() {
        parent.add((ITopic) getSource(), index, type);
        super.redo();
    }

    public void undo() {
        parent.remove((ITopic) getSource());
        super.undo();
    }

}
