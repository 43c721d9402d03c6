/*
 * Undoable command that removes the audio-notes extension from a topic. Before deleting, redo
 * stops any recording or playback of that topic and closes matching dialog shells. It also saves
 * the extension's resource refs and three text values. undo rebuilds the extension from those
 * saved values, so it needs a prior redo. Both directions send an "audioNotesModify" event through
 * the topic's event support.
 */
package org.fenbevo.ui.internal.audionotes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.gef.command.SourceCommand;

public class DeleteAudioNotesCommand extends SourceCommand {

    private ITopic topic;

    /**
     * Set by redo and read by undo; it is null until redo has run.
     */
    List<IResourceRef> refs;

    /**
     * Filled by redo in a fixed order, index 0 duration, 1 record-time and 2 file-size, which undo
     * reads back by those indices.
     */
    List<String> elementValues;

    public DeleteAudioNotesCommand(ITopic topic) {
        super(topic);
        this.topic = topic;
        setLabel(Messages.DeleteAudioNotesCommand_label);
        elementValues = new ArrayList<String>();
    }

    public void redo() {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        // The agent is stopped only when it is busy with this topic, and then every shell whose
        // text equals the audio-notes dialog title is disposed.
        if (topic.equals(agent.getCurrentTopic())) {
            agent.stop();
            Shell shells[] = Display.getCurrent().getShells();
            for (Shell shell : shells) {
                if (Messages.AudioNotesDialog_title.equals(shell.getText())) {
                    shell.dispose();
                }
            }
        }

        ITopicExtension audioNotes = topic.getExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        refs = audioNotes.getResourceRefs();
        // redo expects the extension to exist and to contain duration, record-time and file-size
        // children.
        ITopicExtensionElement content = audioNotes.getContent();

        // save duration, record-time and file-size values.
        elementValues.add(((ITopicExtensionElement) content
                .getFirstChild("duration")).getTextContent()); //$NON-NLS-1$
        elementValues.add(((ITopicExtensionElement) content
                .getFirstChild("record-time")).getTextContent()); //$NON-NLS-1$
        elementValues.add(((ITopicExtensionElement) content
                .getFirstChild("file-size")).getTextContent()); //$NON-NLS-1$

        // The values are saved above before this deletion, because the extension's content is no
        // longer read after this point.
        topic.deleteExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$
        fireCoreEvent(topic);
        super.redo();
    }

    /**
     * Recreates the extension and re-adds each saved resource ref in its original order.
     */
    public void undo() {
        ITopicExtension audioNotes = topic
                .createExtension("org.fenbevo.ui.audionotes"); //$NON-NLS-1$

        // restore the resource files
        Iterator<IResourceRef> iter = refs.iterator();
        while (iter.hasNext()) {
            audioNotes.addResourceRef(iter.next());
        }

        audioNotes.getContent().setAttribute("recording", null); //$NON-NLS-1$

        // restore the duration, record-time and file-size
        ITopicExtensionElement content = audioNotes.getContent();
        ((ITopicExtensionElement) content
                .getCreatedChild("duration")) //$NON-NLS-1$
                .setTextContent(elementValues.get(0));
        ((ITopicExtensionElement) content
                .getCreatedChild("record-time")) //$NON-NLS-1$
                .setTextContent(elementValues.get(1));
        ((ITopicExtensionElement) content
                .getCreatedChild("file-size")) //$NON-NLS-1$
                .setTextContent(elementValues.get(2));
        // The event fires after the content is restored, so listeners see the restored values.
        fireCoreEvent(topic);
        super.undo();
    }

    private void fireCoreEvent(ITopic topic) {
        // A topic that does not implement ICoreEventSource gets no notification.
        if (topic instanceof ICoreEventSource) {
            ICoreEventSupport cseSupport = ((ICoreEventSource) topic)
                    .getCoreEventSupport();
            cseSupport.dispatchTargetChange((ICoreEventSource) topic,
                    "org.fenbevo.core.event.audioNotesModify", null); //$NON-NLS-1$ notify the UI to modify.
        }
    }

}
