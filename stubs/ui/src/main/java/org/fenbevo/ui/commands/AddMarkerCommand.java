// Host stand-in: the host's command that adds a marker to a topic.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.SourceCommand;

/**
 * Adds the marker to the topic; undo removes it again, unless the topic had it before.
 */
public class AddMarkerCommand extends SourceCommand {

    private final String markerId;

    private boolean added = false;

    public AddMarkerCommand(ITopic topic, String markerId) {
        super(topic);
        this.markerId = markerId;
        setLabel("Add Marker"); //$NON-NLS-1$
    }

    public void redo() {
        ITopic topic = (ITopic) getSource();
        added = !topic.hasMarker(markerId);
        if (added)
            topic.addMarker(markerId);
        super.redo();
    }

    public void undo() {
        if (added)
            ((ITopic) getSource()).removeMarker(markerId);
        super.undo();
    }

}
