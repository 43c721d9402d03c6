// Host stand-in: the select tool of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

import org.eclipse.jface.viewers.StructuredSelection;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.gef.ISelectionSupport;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IRootPart;

/**
 * A press on a part selects that part; a press on empty space (no part, the root part or the
 * contents part that fills the viewer) clears the selection. Moving the mouse preselects the part
 * under it.
 */
public class SelectTool extends AbstractTool {

    protected boolean handleMouseDown(MouseEvent me) {
        IViewer viewer = getTargetViewer();
        if (viewer == null)
            return false;
        if (isSelectable(me.target)) {
            viewer.setSelection(new StructuredSelection(me.target), false);
        } else {
            viewer.setSelection(StructuredSelection.EMPTY, false);
        }
        return true;
    }

    protected boolean handleMouseUp(MouseEvent me) {
        return false;
    }

    protected boolean handleMouseMove(MouseEvent me) {
        IViewer viewer = getTargetViewer();
        if (viewer == null)
            return false;
        IPart part = isSelectable(me.target) ? me.target : null;
        if (part != viewer.getPreselectedPart())
            viewer.setPreselected(part);
        return false;
    }

    protected boolean handleMouseExited(MouseEvent me) {
        IViewer viewer = getTargetViewer();
        if (viewer != null && me.target != null
                && me.target == viewer.getPreselectedPart()) {
            viewer.setPreselected(null);
        }
        return false;
    }

    protected boolean isSelectable(IPart part) {
        ISelectionSupport support = getTargetViewer() instanceof GraphicalViewer
                ? ((GraphicalViewer) getTargetViewer()).getSelectionSupport() : null;
        return part != null && !(part instanceof IRootPart)
                && part.getParent() != null
                && !(part.getParent() instanceof IRootPart)
                && (support == null || support.isSelectable(part));
    }

}
