/*
 * Action that sends an "edit" request through the inherited run and is enabled when any selected
 * element has a title.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.core.ITitled;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;

public class EditTitleAction extends AbstractEditAction
        implements ISelectionAction {

    public EditTitleAction(IGraphicalViewer viewer) {
        super(viewer, "edit"); //$NON-NLS-1$
        setId(MindMapActionFactory.EDIT_TITLE.getId());
        setText(MindMapMessages.EditTitle_text);
        setActionDefinitionId("org.fenbevo.ui.command.editTitle"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        setEnabled(isTitleSelected(selection));
    }

    /**
     * Scans every element and returns true at the first ITitled one. A selection that is not
     * structured, or that has no titled element, gives false. For example, a selection of a titled
     * topic plus an untitled element still enables the action.
     */
    private boolean isTitleSelected(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            for (Object obj : ((IStructuredSelection) selection).toArray()) {
                if (obj instanceof ITitled)
                    return true;
            }
        }
        return false;
    }

}
