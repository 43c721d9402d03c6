// Host stand-in: the base of the host's wizards that export the mind map through an exporter.
package org.fenbevo.ui.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class DocumentExportWizard extends AbstractMindMapExportWizard {

    protected abstract IExporter createExporter();

    /**
     * Runs the exporter of createExporter, then opens the written file.
     */
    @Override
    protected void doExport(IProgressMonitor monitor, Display display, Shell parentShell)
            throws InvocationTargetException, InterruptedException {
        IExporter exporter = createExporter();
        exporter.start(display, parentShell);
        exporter.export(monitor);
        exporter.end();
        launchTargetFile(true, monitor, display, parentShell);
    }

}
