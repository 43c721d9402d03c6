// Host stand-in: the host's command that adds a topic under a parent topic.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.SourceCommand;

public class AddTopicCommand extends SourceCommand {

    private final ITopic parent;

    private final String type;

    public AddTopicCommand(ITopic parent, ITopic topic) {
        this(parent, topic, ITopic.ATTACHED);
    }

    public AddTopicCommand(ITopic parent, ITopic topic, String type) {
        super(topic);
        this.parent = parent;
        this.type = type;
        setLabel("Add Topic"); //$NON-NLS-1$
    }

    public void redo() {
        parent.add((ITopic) getSource(), type);
        super.redo();
    }

    public void undo() {
        parent.remove((ITopic) getSource());
        super.undo();
    }

}
