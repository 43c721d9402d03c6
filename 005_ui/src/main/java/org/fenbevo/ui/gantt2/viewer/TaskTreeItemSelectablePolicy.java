/*
 * Lets a task tree item respond to the "open" request: it selects the request's targets in their
 * viewer and marks the request handled when the workbench has an active editor. handle passes only
 * "open" on to handleOpen. The class keeps no per-instance state, so getInstance hands out one
 * shared object.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.List;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.AbstractEditPolicy;

public class TaskTreeItemSelectablePolicy extends AbstractEditPolicy {

    private static final TaskTreeItemSelectablePolicy instance = new TaskTreeItemSelectablePolicy();

    @Override
    public boolean understands(String requestType) {
        // Accepts "open" as well as every type the superclass accepts, and rejects any other type.
        if (!"open".equals(requestType) && !super.understands(requestType)) //$NON-NLS-1$
            return false;
        return true;
    }

    @Override
    public void handle(final Request request) {
        String type = request.getType();
        // Request types other than "open" fall through and are ignored here, even ones the
        // superclass understands.
        if ("open".equals(type)) { //$NON-NLS-1$
            handleOpen(request);
        }
    }

    protected void handleOpen(final Request request) {
        List<IPart> targets = request.getTargets();
        // The selection is set first and whatever the workbench state is, so the targets are
        // selected even when the editor check below cannot run.
        request.getTargetViewer().setSelection(new StructuredSelection(targets),
                true);
        // double click will cause an active editor,
        // so mark this event is handled
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow();
            if (window != null) {
                final IWorkbenchPage page = window.getActivePage();
                if (page != null) {
                    // SafeRunner reports an exception thrown during the editor lookup instead of
                    // letting it escape the request handling.
                    SafeRunner.run(new SafeRunnable() {
                        public void run() throws Exception {
                            IEditorPart editor = page.getActiveEditor();
                            if (editor != null) {
                                request.markHandled();
                            }
                        }
                    });
                }
            }
        }
    }

    public static TaskTreeItemSelectablePolicy getInstance() {
        return instance;
    }

}
