/*
 * Command handler that shows the filter on the current Iconfinder model page; it is enabled only
 * while IconfinderCore has a model page, and execute does nothing otherwise.
 */
package org.fenbevo.ui.internal.iconfinder;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class IconfinderFilterHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IconfinderModelPage modelPage = IconfinderCore.getInstance()
                .getModelPage();
        if (modelPage != null)
            modelPage.setFilterVisible(true);
        return null;
    }

    public boolean isEnabled() {
        IconfinderModelPage modelPage = IconfinderCore.getInstance()
                .getModelPage();
        if (modelPage != null)
            return true;
        return false;
    }

}
