/*
 * Action that sends a "collapse all" request through the inherited run. Enablement is decided only
 * when the first selected element is a sheet: the action is then enabled if some child of that
 * sheet's root topic is still unfolded.
 */
package org.fenbevo.ui.brainstorm.actions;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.ui.actions.ISelectionAction;
import org.fenbevo.ui.actions.MindMapActionFactory;
import org.fenbevo.ui.internal.MindMapMessages;

public class CollapseAllAction extends AbstractEditAction
        implements ISelectionAction {

    public CollapseAllAction(IGraphicalViewer viewer) {
        super(viewer, "collapse all"); //$NON-NLS-1$
        setId(MindMapActionFactory.COLLAPSE_ALL.getId());
        setText(MindMapMessages.CollapseAll_text);
        setActionDefinitionId("org.fenbevo.ui.command.collapseAll"); //$NON-NLS-1$
    }

    public void setSelection(ISelection selection) {
        // For any other selection, or when the first element is not a sheet, the enabled state is
        // left as it was.
        if (selection instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj instanceof ISheet) {
                ITopic centerTopic = ((ISheet) obj).getRootTopic();
                setEnabled(isExtend(centerTopic));
            }
        }

    }

    /**
     * Starts from true and ANDs in each child's folded flag from getAllChildren, so the result
     * flips as soon as one child is unfolded. Example: children that are folded, unfolded and
     * folded give true && false = false, so the method returns true. A topic with no children
     * returns false.
     */
    private boolean isExtend(ITopic topic) {
        boolean isFolded = true;
        List<ITopic> allChildren = topic.getAllChildren();
        if (allChildren.isEmpty()) {
            return false;
        }
        for (ITopic childTopic : allChildren) {
            isFolded = isFolded && childTopic.isFolded();
        }
        return !isFolded;
    }

}
