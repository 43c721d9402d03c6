/*
 * Action that sends an "extend all" request through the inherited run when invoked.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;

public class ExtendAllAction extends AbstractEditAction
        implements ISelectionAction {

    public ExtendAllAction(IGraphicalViewer viewer) {
        super(viewer, "extend all"); //$NON-NLS-1$
        setId(MindMapActionFactory.EXTEND_ALL.getId());
        setText(MindMapMessages.ExtendAll_text);
        setActionDefinitionId("org.fenbevo.ui.command.extendAll"); //$NON-NLS-1$
    }

    /**
     * Selection changes leave the enabled state untouched.
     */
    public void setSelection(ISelection selection) {
    }

}
