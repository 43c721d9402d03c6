/*
 * Action that sends an "edit label" request through the inherited run and shows the label icon in
 * its normal and disabled forms.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MindMapUtils;

public class EditTopicLabelAction extends AbstractEditAction
        implements ISelectionAction {

    public EditTopicLabelAction(IGraphicalViewer viewer) {
        super(viewer, "edit label"); //$NON-NLS-1$
        setId(MindMapActionFactory.EDIT_LABEL.getId());
        setText(MindMapMessages.EditLabel_text);
        setImageDescriptor(MindMapUI.getImages().get("label.gif", true)); //$NON-NLS-1$
        setDisabledImageDescriptor(
                MindMapUI.getImages().get("label.gif", false)); //$NON-NLS-1$
        setActionDefinitionId("org.fenbevo.ui.command.editLabel"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        // Enabled only when MindMapUtils.isSingleTopic accepts the selection; unlike drill down,
        // this does not exclude the central topic.
        setEnabled(MindMapUtils.isSingleTopic(selection));
    }

}
