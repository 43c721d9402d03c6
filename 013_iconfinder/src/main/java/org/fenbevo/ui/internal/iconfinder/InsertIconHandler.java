package org.fenbevo.ui.internal.iconfinder;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelectionProvider;

/**
 * Inserts the icons selected in the icon search page into the active map, from the page's context
 * menu.
 */
public class InsertIconHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) {
        IconfinderModelPage modelPage = IconfinderCore.getInstance().getModelPage();
        if (modelPage != null)
            modelPage.insertImage(modelPage.getAdapter(ISelectionProvider.class)
                    .getSelection());
        return null;
    }

    public boolean isEnabled() {
        return IconfinderCore.getInstance().getModelPage() != null;
    }

}
