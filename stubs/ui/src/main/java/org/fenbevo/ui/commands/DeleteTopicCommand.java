// Host stand-in: the host's command that takes a topic out of its parent.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.SourceCommand;

public class DeleteTopicCommand extends SourceCommand {

    private ITopic parent = null;

    private String type = null;

    private int index = -1;

    public DeleteTopicCommand(ITopic topic) {
        super(topic);
        setLabel("Delete Topic"); //$NON-NLS-1$
    }

    public void redo() {
        ITopic topic = (ITopic) getSource();
        parent = topic.getParent();
        type = topic.getType();
        index = topic.getIndex();
        if (parent != null)
            parent.remove(topic);
        super.redo();
    }

    public void undo() {
        if (parent != null)
            parent.add((ITopic) getSource(), index, type);
        super.undo();
    }

}
