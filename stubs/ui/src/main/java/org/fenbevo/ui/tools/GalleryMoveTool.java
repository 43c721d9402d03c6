// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.tools;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.IEditPolicy;
import org.fenbevo.gef.tool.AbstractTool;
import org.fenbevo.ui.gallery.FramePart;
import org.fenbevo.ui.gallery.GalleryMovablePolicy;

/**
 * Drags the selected frame of a gallery: where the button is released over another frame, the
 * domain's movable policy moves it before that frame (left half) or after it (right half). Then
 * the domain goes back to its default tool.
 */
public class GalleryMoveTool extends AbstractTool {

    private IPart source = null;

    @Override
    protected boolean handleMouseDrag(MouseDragEvent me) {
        if (source == null && getTargetViewer() != null) {
            ISelection selection = getTargetViewer().getSelection();
            if (selection instanceof IStructuredSelection && !selection.isEmpty())
                source = getTargetViewer().findPart(
                        ((IStructuredSelection) selection).getFirstElement());
        }
        return true;
    }

    @Override
    protected boolean handleMouseUp(MouseEvent me) {
        IPart target = me.target;
        while (target != null && !(target instanceof FramePart))
            target = target.getParent();
        IEditPolicy policy = getDomain().getEditPolicy(null, GalleryMovablePolicy.KEY);
        if (source != null && target != null && policy != null
                && policy.understands(GalleryMovablePolicy.REQ_MOVE)) {
            boolean before = me.cursorLocation.x < ((IGraphicalPart) target).getFigure()
                    .getBounds().getCenter().x;
            policy.handle(new Request(GalleryMovablePolicy.REQ_MOVE).setDomain(getDomain())
                    .setViewer(getTargetViewer()).setPrimaryTarget(source)
                    .setParameter("insertTarget", target) //-NLS-1$
                    .setParameter("insertPosition", before)); //-NLS-1$
        }
        source = null;
        getDomain().setActiveTool(getDomain().getDefaultToolType());
        return true;
    }

}
