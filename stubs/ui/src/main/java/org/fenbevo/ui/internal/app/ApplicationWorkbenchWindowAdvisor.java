// Host stand-in: the window advisor of the program's start; opens the mind-map editor.
package org.fenbevo.ui.internal.app;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.fenbevo.ui.internal.workbench.Util;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    private final String fileToOpen;

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer,
            String fileToOpen) {
        super(configurer);
        this.fileToOpen = fileToOpen;
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    @Override
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(Util.getInitialWindowSize());
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setTitle("FenbeVo"); //$NON-NLS-1$
    }

    @Override
    public void postWindowOpen() {
        WorkbookFiles.open(getWindowConfigurer().getWindow(), fileToOpen);
    }

}
