/*
 * Shared singleton edit policy for dependency connections that reacts to "open" requests by
 * showing an edit dialog. An OK result applies the chosen task and type, and the dialog's remove
 * result deletes the dependency. Both changes go through the target's command stack.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.jface.window.Window;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.AbstractEditPolicy;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.DependencyEditDialog;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;

public class DependencySelectablePolicy extends AbstractEditPolicy {

    private static final DependencySelectablePolicy instance = new DependencySelectablePolicy();

    /**
     * Accepts "open" in addition to every type the superclass understands.
     */
    public boolean understands(String requestType) {
        if (!"open".equals(requestType)
                && !super.understands(requestType)) {
            return false;
        }
        return true;
    }

    /**
     * Only "open" is acted on; any other understood type is ignored here.
     */
    public void handle(Request request) {
        String type = request.getType();
        if ("open".equals(type)) {
            handleOpen(request);
        }
    }

    private void handleOpen(Request request) {
        IPart target = request.getPrimaryTarget();
        Object model = target.getModel();
        // Targets whose model is not a Dependency are ignored, and so is any dialog result other
        // than the two handled.
        if (model instanceof Dependency) {
            Dependency dependency = (Dependency) model;
            // The dialog is parented to the target viewer's shell and receives the successor task
            // together with the dependency being edited.
            DependencyEditDialog dialog = new DependencyEditDialog(request
                    .getTargetViewer().getControl().getShell(), dependency
                    .getSuccessor(), dependency);
            int ret = dialog.open();
            if (ret == Window.OK) {
                ITopic newTask = dialog.getTask();
                String newType = dialog.getType();
                TaskInfoUtils.changeDependency(dependency, newTask, newType,
                        request.getTargetCommandStack());
            } else if (ret == 1025) {
                // the dialog's remove button
                TaskInfoUtils.removeDependency(dependency,
                        request.getTargetCommandStack());
            }
        }
    }

    public static DependencySelectablePolicy getInstance() {
        return instance;
    }

}
