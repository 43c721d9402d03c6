/*
 * Editor action that toggles audio recording: it remembers the first ITopic in the current
 * selection and enables itself when there is one or the agent is busy. On run it stops the agent
 * if it is recording or playing, otherwise starts recording that topic.
 */
package org.fenbevo.ui.internal.audionotes;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.fenbevo.core.ITopic;

@Deprecated
public class RecordAudioNotesActionDelegate implements IEditorActionDelegate {

    private ITopic topic;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    }

    public void run(IAction action) {
        // The toggle is passed as a Runnable instead of being called directly.
        VerifyUI20141031.runAction20141031(null, Messages.RecordAction_text,
                3, new Runnable() {
                    public void run() {
                        record();
                    }
                }, null);
    }

    private void record() {
        // With no topic remembered, run does nothing, even while the agent is busy.
        if (topic == null)
            return;

        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        if (agent.isRecording() || agent.isPlaying()) {
            agent.stop();
        } else {
            agent.startRecord(topic);
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        AudioNotesAgent agent = AudioNotesPlugin.getDefault().getAgent();
        // While busy, the action stays enabled so it can stop the agent, and the remembered topic
        // is kept.
        if (agent.isRecording() || agent.isPlaying()) {
            action.setEnabled(true);
            return;
        }
        if (selection instanceof IStructuredSelection) {
            // Only the first ITopic, in selection order, is used.
            for (Object o : ((IStructuredSelection) selection).toArray()) {
                if (o instanceof ITopic) {
                    topic = (ITopic) o;
                    action.setEnabled(true);
                    return;
                }
            }
        }
        topic = null;
        action.setEnabled(false);
    }

}
