// Host stand-in: the program's start, an IApplication that runs the workbench.
package org.fenbevo.ui.internal.app;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class Application implements IApplication {

    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[]) context.getArguments()
                .get(IApplicationContext.APPLICATION_ARGS);
        Display display = PlatformUI.createDisplay();
        try {
            int rc = PlatformUI.createAndRunWorkbench(display,
                    new ApplicationWorkbenchAdvisor(findFileArgument(args)));
            return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART
                    : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    /**
     * The first argument that is not an option names the workbook file to open.
     */
    static String findFileArgument(String[] args) {
        if (args != null) {
            for (String arg : args) {
                if (!arg.startsWith("-")) //$NON-NLS-1$
                    return arg;
            }
        }
        return null;
    }

    public void stop() {
        if (!PlatformUI.isWorkbenchRunning())
            return;
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        display.syncExec(new Runnable() {
            public void run() {
                if (!display.isDisposed())
                    workbench.close();
            }
        });
    }

}
