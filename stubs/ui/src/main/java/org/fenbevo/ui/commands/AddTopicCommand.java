// Host stand-in: the host's command that adds a topic under a parent topic.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.SourceCommand;

public class AddTopicCommand extends SourceCommand {

    private final ITopic parent;

    public AddTopicCommand(ITopic parent, ITopic topic) {
        super(topic);
        this.parent = parent;
        setLabel("Add Topic"); //$NON-NLS-1$
    }

    public void redo() {
        parent.add((ITopic) getSource(), ITopic.ATTACHED);
        super.redo();
    }

    public void undo() {
        parent.remove((ITopic) getSource());
        super.undo();
    }

}
