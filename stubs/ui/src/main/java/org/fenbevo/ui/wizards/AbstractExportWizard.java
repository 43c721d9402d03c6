// Host stand-in: the base of the host's export wizards. A page's file field sets the target path;
// Finish checks its format and overwriting, then runs doExport with the wizard's progress bar.
package org.fenbevo.ui.wizards;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.fenbevo.ui.internal.dialogs.DialogUtils;
import org.fenbevo.ui.util.Logger;

public abstract class AbstractExportWizard extends Wizard implements IExportWizard {

    private String targetPath = null;

    public AbstractExportWizard() {
        setNeedsProgressMonitor(true);
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public boolean hasTargetPath() {
        return targetPath != null && !"".equals(targetPath.trim()); //$NON-NLS-1$
    }

    /**
     * Whether an existing target file is replaced without asking.
     */
    protected boolean isOverwriteWithoutPrompt() {
        return false;
    }

    /**
     * The file name that the target field starts with.
     */
    protected abstract String getSuggestedFileName();

    /**
     * The name of the written format, for the question asked when the target's extension does not
     * suit it.
     */
    protected String getFormatName() {
        return getWindowTitle();
    }

    /**
     * Whether a file name with the extension (with its dot, or empty) suits the written format.
     */
    protected boolean isExtensionCompatible(String fileName, String extension) {
        return true;
    }

    /**
     * Asks before an unsuitable extension and before overwriting, then runs doExport outside the
     * display thread. A failure goes to handleExportException and keeps the wizard open.
     */
    @Override
    public boolean performFinish() {
        if (!hasTargetPath())
            return false;
        final String path = getTargetPath();
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot); //$NON-NLS-1$
        if (!isExtensionCompatible(path, extension)
                && !MessageDialog.openConfirm(getShell(), getWindowTitle(),
                        NLS.bind("\"{0}\" is not the name of a {1} file. Export anyway?", //$NON-NLS-1$
                                name, getFormatName())))
            return false;
        if (!isOverwriteWithoutPrompt() && new File(path).exists()
                && !DialogUtils.confirmOverwrite(getShell(), path))
            return false;
        final Shell shell = getShell();
        final Display display = shell.getDisplay();
        try {
            getContainer().run(true, true, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    doExport(monitor, display, shell);
                }
            });
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            handleExportException(e.getCause());
            return false;
        }
        return true;
    }

    /**
     * Writes the target file; runs outside the display thread.
     */
    protected void doExport(IProgressMonitor monitor, Display display, Shell parentShell)
            throws InvocationTargetException, InterruptedException {
    }

    protected void handleExportException(Throwable e) {
        Logger.log(e, "Cannot export to " + getTargetPath()); //$NON-NLS-1$
    }

    /**
     * Opens the written file with the program that the system has for it, in the display thread:
     * later, or at once.
     */
    protected void launchTargetFile(boolean async, IProgressMonitor monitor, Display display,
            Shell parentShell) {
        Runnable launch = new Runnable() {
            public void run() {
                Program.launch(getTargetPath());
            }
        };
        if (async)
            display.asyncExec(launch);
        else
            display.syncExec(launch);
        monitor.done();
    }

}
