// Host stand-in: the keyboard navigation of the host's gallery viewer.
package org.fenbevo.ui.gallery;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.AbstractEditPolicy;

/**
 * Moves the selection to the previous or next frame on a "navigate" request whose parameter
 * "direction" is SWT.ARROW_LEFT / SWT.ARROW_UP or SWT.ARROW_RIGHT / SWT.ARROW_DOWN.
 */
public class GalleryNavigablePolicy extends AbstractEditPolicy {

    public static final String REQ_NAVIGATE = "navigate"; //$NON-NLS-1$

    @Override
    public boolean understands(String requestType) {
        return REQ_NAVIGATE.equals(requestType);
    }

    @Override
    public void handle(Request request) {
        IViewer viewer = request.getTargetViewer();
        IPart contents = viewer == null ? null : viewer.getRootPart().getContents();
        if (contents == null || contents.getChildren().isEmpty())
            return;
        List<IPart> frames = contents.getChildren();
        Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        int index = frames.indexOf(viewer.findPart(selected));
        int direction = request.getIntParameter("direction", 0); //$NON-NLS-1$
        if (direction == SWT.ARROW_LEFT || direction == SWT.ARROW_UP)
            index = Math.max(0, index - 1);
        else
            index = Math.min(frames.size() - 1, index + 1);
        viewer.setSelection(new StructuredSelection(frames.get(index).getModel()), true);
    }

}
