// Host stand-in: the select tool of the host's mind-map viewers.
package org.fenbevo.ui.internal.tools;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tool.SelectTool;
import org.fenbevo.ui.internal.TopicContextService;
import org.fenbevo.ui.mindmap.ITopicPart;

/**
 * A press selects the part under the mouse, or the sheet on empty space, through the viewer's
 * topic context (TopicContextService) when it offers a selection provider. A double click on a
 * topic edits its title. Requests go to the policies of their targets.
 */
public class MindMapSelectTool extends SelectTool {

    @Override
    public IGraphicalViewer getTargetViewer() {
        return (IGraphicalViewer) super.getTargetViewer();
    }

    @Override
    public boolean handleMouseDown(MouseEvent me) {
        IGraphicalViewer viewer = getTargetViewer();
        if (viewer == null)
            return false;
        IPart part = isSelectable(me.target) ? me.target : viewer.getRootPart().getContents();
        select(part == null ? StructuredSelection.EMPTY : new StructuredSelection(part.getModel()));
        return true;
    }

    @Override
    public boolean handleMouseUp(MouseEvent me) {
        return false;
    }

    @Override
    protected boolean handleMouseEntered(MouseEvent me) {
        return super.handleMouseEntered(me);
    }

    @Override
    protected boolean handleMouseMove(MouseEvent me) {
        return super.handleMouseMove(me);
    }

    @Override
    protected boolean handleMouseDoubleClick(MouseEvent me) {
        if (!(me.target instanceof ITopicPart) || getDomain() == null)
            return false;
        getDomain().handleRequest(new Request("edit").setDomain(getDomain()) //$NON-NLS-1$
                .setViewer(getTargetViewer()).setPrimaryTarget(me.target));
        return true;
    }

    protected void select(ISelection selection) {
        IGraphicalViewer viewer = getTargetViewer();
        TopicContextService context = (TopicContextService) viewer
                .getService(TopicContextService.class);
        Object provider = context == null ? null : context.getAdapter(ISelectionProvider.class);
        if (provider instanceof ISelectionProvider)
            ((ISelectionProvider) provider).setSelection(selection);
        else
            viewer.setSelection(selection, false);
    }

    @Override
    public void handleRequest(Request request) {
        super.handleRequest(request);
        handleTargetRequest(request);
    }

}
