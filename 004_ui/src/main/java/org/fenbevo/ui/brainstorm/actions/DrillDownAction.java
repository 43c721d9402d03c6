/*
 * Action that sends a "drill down" request through the inherited run and has its own normal and
 * disabled drill-down icons.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.viewers.ISelection;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MindMapUtils;

public class DrillDownAction extends AbstractEditAction
        implements ISelectionAction {

    public DrillDownAction(IGraphicalViewer viewer) {
        super(viewer, "drill down"); //$NON-NLS-1$
        setId(MindMapActionFactory.DRILL_DOWN.getId());
        setText(MindMapMessages.DrillDown_text);
        setImageDescriptor(MindMapUI.getImages().get("drill_down.png", true)); //$NON-NLS-1$
        setDisabledImageDescriptor(
                MindMapUI.getImages().get("drill_down.png", false)); //$NON-NLS-1$
        setActionDefinitionId("org.fenbevo.ui.command.drillDown"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        // Both tests must pass: isSingleTopic must accept the selection, and the selection must
        // not include the central topic. As a result, the central topic itself can never be
        // drilled into.
        setEnabled(MindMapUtils.isSingleTopic(selection)
                && !MindMapUtils.hasCentralTopic(selection, getViewer()));
    }

}
