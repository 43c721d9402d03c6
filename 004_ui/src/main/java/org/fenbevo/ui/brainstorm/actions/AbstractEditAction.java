/*
 * Base for actions that pass a fixed request type to the viewer's edit domain when run; subclasses
 * supply the type and set the id, text and enablement. run does nothing if the viewer or its edit
 * domain is null.
 */
package org.fenbevo.ui.brainstorm.actions;

import org.eclipse.jface.action.Action;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IGraphicalViewer;

public class AbstractEditAction extends Action {

    private IGraphicalViewer viewer;

    private String requestType;

    protected AbstractEditAction(IGraphicalViewer viewer, String requestType) {
        this.viewer = viewer;
        this.requestType = requestType;
    }

    public void run() {
        if (viewer == null)
            return;
        EditDomain domain = viewer.getEditDomain();
        if (domain == null)
            return;

        domain.handleRequest(requestType, viewer);
    }

    protected IGraphicalViewer getViewer() {
        return viewer;
    }

}
