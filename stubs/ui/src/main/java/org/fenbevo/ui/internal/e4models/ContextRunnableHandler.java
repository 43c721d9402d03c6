// Host stand-in: the host's handler of the page commands of model parts (rename, delete).
package org.fenbevo.ui.internal.e4models;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Runs the IContextRunnable that the page in front of the active model part has put into the
 * part's context under "&lt;page id&gt;/&lt;command id&gt;", when it can execute.
 */
public class ContextRunnableHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        MPart part = window.getService(EPartService.class).getActivePart();
        if (part == null || !(part.getObject() instanceof ModelPagePart))
            return null;
        ModelPageContainer page = ((ModelPagePart) part.getObject()).getActivePage();
        if (page == null)
            return null;
        String key = page.getModelPageId() + "/" + event.getCommand().getId(); //$NON-NLS-1$
        Object runnable = part.getContext().get(key);
        if (runnable instanceof IContextRunnable
                && ((IContextRunnable) runnable).canExecute(part.getContext(), key))
            ((IContextRunnable) runnable).run();
        return null;
    }

}
