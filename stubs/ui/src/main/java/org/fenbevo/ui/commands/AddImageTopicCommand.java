// Host stand-in: the host's command that adds a topic showing an image.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.SourceCommand;

/**
 * Adds a new subtopic that shows the image file to the topic; undo removes it again.
 */
public class AddImageTopicCommand extends SourceCommand {

    private final ITopic imageTopic;

    public AddImageTopicCommand(ITopic parent, String imagePath) {
        super(parent);
        imageTopic = parent.getOwnedWorkbook().createTopic();
        imageTopic.getImage().setSource(imagePath);
        setLabel("Insert Image"); //$NON-NLS-1$
    }

    public void redo() {
        ((ITopic) getSource()).add(imageTopic);
        super.redo();
    }

    public void undo() {
        ((ITopic) getSource()).remove(imageTopic);
        super.undo();
    }

}
