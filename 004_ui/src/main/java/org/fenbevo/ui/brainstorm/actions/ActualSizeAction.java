/*
 * Action that sends an "actual size" request to the viewer's edit domain through the inherited run
 * and stays enabled for any selection.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.mindmap.MindMapUI;

public class ActualSizeAction extends AbstractEditAction
        implements ISelectionAction {

    public ActualSizeAction(IGraphicalViewer viewer) {
        super(viewer, "actual size"); //$NON-NLS-1$
        setId(MindMapActionFactory.ACTUAL_SIZE.getId());
        setText(MindMapMessages.ActualSize_text);
        // The boolean picks between two forms of the same image: true for the normal icon and
        // false for the one shown when the action is disabled.
        setImageDescriptor(MindMapUI.getImages().get("actualsize.gif", true)); //$NON-NLS-1$
        setDisabledImageDescriptor(
                MindMapUI.getImages().get("actualsize.gif", false)); //$NON-NLS-1$
        setActionDefinitionId("org.fenbevo.ui.command.actualSize"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        // Turns the action on for every selection change, empty ones included.
        setEnabled(true);
    }

}
