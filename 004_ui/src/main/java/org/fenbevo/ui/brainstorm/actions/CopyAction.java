/*
 * Copy action that sends a "copy" request through the inherited run. It takes its id, label and
 * images from the standard workbench copy action and stays enabled for every selection.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;

public class CopyAction extends AbstractEditAction implements ISelectionAction {

    public CopyAction(IGraphicalViewer graphicalViewer) {
        super(graphicalViewer, "copy"); //$NON-NLS-1$
        // The workbench action is created only to read its id, text and images. It is then
        // detached and disposed so it does not keep listening to the window. An active workbench
        // window must exist when this constructor runs.
        ActionFactory.IWorkbenchAction action = ActionFactory.COPY
                .create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        setId(action.getId());
        setText(action.getText());
        setImageDescriptor(action.getImageDescriptor());
        setDisabledImageDescriptor(action.getDisabledImageDescriptor());
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService()
                .removePartListener((IPartListener) action);
        action.dispose();
        setActionDefinitionId("org.eclipse.ui.edit.copy"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        setEnabled(true);
    }

}
