// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Gives an invisible shell, on which a viewer is made only to be drawn (e.g. for an export).
 */
public class GhostShellProvider implements IShellProvider {

    private final Display display;

    private Shell shell;

    /**
     * @param display
     *            the display of the shell; <code>null</code> for the current or default one
     */
    public GhostShellProvider(Display display) {
        this.display = display == null ? Display.getDefault() : display;
    }

    public Shell getShell() {
        if (shell == null || shell.isDisposed())
            shell = new Shell(display, SWT.NO_TRIM);
        return shell;
    }

}
