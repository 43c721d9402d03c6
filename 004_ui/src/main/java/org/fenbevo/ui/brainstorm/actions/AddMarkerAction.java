/*
 * Action that asks the viewer's edit domain to add a marker. It builds a Request that carries the
 * viewer, the domain, and the marker id under the "markerId" parameter. setMarkerId must be called
 * before run, since run does nothing while the id is null.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.action.Action;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.Request;

public class AddMarkerAction extends Action {

    private IGraphicalViewer viewer;

    private String requestType;

    private String markerId;

    public AddMarkerAction(IGraphicalViewer viewer) {
        this.viewer = viewer;
        this.requestType = "add marker"; //$NON-NLS-1$
        setId("org.fenbevo.ui.addMarker"); //$NON-NLS-1$
        setActionDefinitionId("org.fenbevo.ui.command.addMarker"); //$NON-NLS-1$
    }

    public void run() {
        if (viewer == null || markerId == null)
            return;
        EditDomain domain = viewer.getEditDomain();
        if (domain == null)
            return;

        Request request = new Request(requestType);
        request.setViewer(viewer);
        request.setDomain(domain);
        // The id travels under the "markerId" key, so a handler that looks it up by any other key
        // finds nothing.
        request.setParameter("markerId", markerId); //$NON-NLS-1$
        domain.handleRequest(request);
    }

    /**
     * Can be called again to reuse the same action for a different marker; setting null makes run
     * a no-op.
     */
    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }
}
