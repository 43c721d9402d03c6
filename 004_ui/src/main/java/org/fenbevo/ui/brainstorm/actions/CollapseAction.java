/*
 * Action that sends a "collapse" request through the inherited run. It is enabled only when the
 * "topicFolded" property can be modified for the current selection in this viewer, which is the
 * same test ExtendAction uses.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.util.MindMapUtils;

public class CollapseAction extends AbstractEditAction
        implements ISelectionAction {

    public CollapseAction(IGraphicalViewer viewer) {
        super(viewer, "collapse"); //$NON-NLS-1$
        setId(MindMapActionFactory.COLLAPSE.getId());
        setText(MindMapMessages.Collapse_text);
        setActionDefinitionId("org.fenbevo.ui.command.collapse"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        setEnabled(MindMapUtils.isPropertyModifiable(selection,
                "topicFolded", getViewer())); //$NON-NLS-1$
    }

}
