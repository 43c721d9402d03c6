/*
 * Action that sends an "extend" request through the inherited run. Like CollapseAction, it is
 * enabled only when the "topicFolded" property can be modified for the selection in this viewer,
 * so the two actions are enabled and disabled together.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.util.MindMapUtils;

public class ExtendAction extends AbstractEditAction implements ISelectionAction {

    public ExtendAction(IGraphicalViewer viewer) {
        super(viewer, "extend"); //$NON-NLS-1$
        setId(MindMapActionFactory.EXTEND.getId());
        setText(MindMapMessages.Extend_text);
        setActionDefinitionId("org.fenbevo.ui.command.extend"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        setEnabled(MindMapUtils.isPropertyModifiable(selection,
                "topicFolded", getViewer())); //$NON-NLS-1$
    }
}
