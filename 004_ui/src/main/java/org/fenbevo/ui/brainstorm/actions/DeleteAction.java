/*
 * Delete action that sends a "delete" request through the inherited run, borrowing its id, label
 * and images from the standard workbench delete action. It is disabled when the selection contains
 * a sheet element or the viewer's central topic, so neither can be removed this way.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.util.MindMapUtils;

public class DeleteAction extends AbstractEditAction implements ISelectionAction {

    public DeleteAction(IGraphicalViewer graphicalViewer) {
        super(graphicalViewer, "delete"); //$NON-NLS-1$
        // Created only to read its presentation data, then detached from the part service and
        // disposed. An active workbench window is needed at construction.
        ActionFactory.IWorkbenchAction action = ActionFactory.DELETE
                .create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        setId(action.getId());
        setText(action.getText());
        setActionDefinitionId("org.eclipse.ui.edit.delete"); //$NON-NLS-1$
        setImageDescriptor(action.getImageDescriptor());
        setDisabledImageDescriptor(action.getDisabledImageDescriptor());
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService()
                .removePartListener((IPartListener) action);
        action.dispose();
    }

    public void setSelection(ISelection selection) {
        setEnabled(canDelete(selection));
    }

    private boolean canDelete(ISelection selection) {
        // Either condition on its own disables the action. For example, selecting the central
        // topic together with an ordinary topic still gives false.
        if (MindMapUtils.hasSuchElements(selection, "org.fenbevo.ui.sheet") //$NON-NLS-1$
                || MindMapUtils.hasCentralTopic(selection, getViewer())) {
            return false;
        }
        return true;
    }
}
