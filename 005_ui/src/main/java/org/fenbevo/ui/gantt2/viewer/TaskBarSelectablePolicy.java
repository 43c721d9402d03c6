/*
 * Edit policy that handles "open" requests on task bars. It selects and reveals the request
 * targets in the viewer. When a workbench window with an active page exists, it then shows the
 * task info part in the right stack and marks the request handled. One shared instance is returned
 * by getInstance.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.List;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.policy.AbstractEditPolicy;
import org.fenbevo.ui.internal.utils.E4Utils;

public class TaskBarSelectablePolicy extends AbstractEditPolicy {

    /**
     * The policy keeps no per-part state, so the single instance can be shared.
     */
    private static final TaskBarSelectablePolicy instance = new TaskBarSelectablePolicy();

    /**
     * Accepts "open" in addition to every type the superclass understands.
     */
    public boolean understands(String requestType) {
        if (!"open".equals(requestType) //$NON-NLS-1$
                && !super.understands(requestType))
            return false;
        return true;
    }

    /**
     * Request types other than "open" are accepted through the superclass but do nothing here.
     */
    public void handle(Request request) {
        String type = request.getType();
        if ("open".equals(type)) //$NON-NLS-1$
            handleOpen(request);
    }

    protected void handleOpen(final Request request) {
        List<IPart> targets = request.getTargets();
        // The selection is set even when no workbench is running or no page is active.
        request.getTargetViewer()
                .setSelection(new StructuredSelection(targets), true);
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow();
            if (window != null) {
                IWorkbenchPage page = window.getActivePage();
                if (page != null) {
                    // SafeRunner catches a failure from showPart, so the request is marked handled
                    // only when showing the part succeeds.
                    SafeRunner.run(new SafeRunnable() {
                        public void run() throws Exception {
                            E4Utils.showPart(
                                    "org.fenbevo.ui.command.showModelPart", //$NON-NLS-1$
                                    window,
                                    "org.fenbevo.ui.modelPart.taskinfo", null, //$NON-NLS-1$
                                    "org.fenbevo.ui.stack.right"); //$NON-NLS-1$
                            request.markHandled();
                        }
                    });
                }
            }
        }
    }

    /**
     * @return the instance
     */
    public static TaskBarSelectablePolicy getInstance() {
        return instance;
    }
}
