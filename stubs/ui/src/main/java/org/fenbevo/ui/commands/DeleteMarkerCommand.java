// Host stand-in: the host's command that removes a marker from a topic.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.SourceCommand;

/**
 * Removes the marker from the topic; undo adds it again, if the topic had it.
 */
public class DeleteMarkerCommand extends SourceCommand {

    private final String markerId;

    private boolean removed = false;

    public DeleteMarkerCommand(ITopic topic, String markerId) {
        super(topic);
        this.markerId = markerId;
        setLabel("Delete Marker"); //$NON-NLS-1$
    }

    public void redo() {
        ITopic topic = (ITopic) getSource();
        removed = topic.hasMarker(markerId);
        if (removed)
            topic.removeMarker(markerId);
        super.redo();
    }

    public void undo() {
        if (removed)
            ((ITopic) getSource()).addMarker(markerId);
        super.undo();
    }

}
