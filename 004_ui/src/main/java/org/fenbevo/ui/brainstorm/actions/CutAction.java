/*
 * Cut action that sends a "cut" request through the inherited run, taking its id, label and images
 * from the standard workbench cut action. It is disabled whenever the selection holds an element
 * of the sheet kind.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.util.MindMapUtils;

public class CutAction extends AbstractEditAction implements ISelectionAction {

    public CutAction(IGraphicalViewer graphicalViewer) {
        super(graphicalViewer, "cut"); //$NON-NLS-1$
        // Built only to copy the id, text and images; an active workbench window must exist when
        // this constructor runs.
        ActionFactory.IWorkbenchAction action = ActionFactory.CUT
                .create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        setId(action.getId());
        setText(action.getText());
        setActionDefinitionId("org.eclipse.ui.edit.cut"); //$NON-NLS-1$
        setImageDescriptor(action.getImageDescriptor());
        setDisabledImageDescriptor(action.getDisabledImageDescriptor());
        // Removing the part listener and disposing the borrowed action leaves no workbench
        // registration behind once its presentation data has been copied.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService()
                .removePartListener((IPartListener) action);
        action.dispose();
    }

    public void setSelection(ISelection selection) {
        setEnabled(canDelete(selection));
    }

    private boolean canDelete(ISelection selection) {
        // Sheets cannot be cut; any selection without a sheet element enables the action.
        if (MindMapUtils.hasSuchElements(selection, "org.fenbevo.ui.sheet")) { //$NON-NLS-1$
            return false;
        }
        return true;
    }
}
