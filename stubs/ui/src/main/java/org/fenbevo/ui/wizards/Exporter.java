// Host stand-in: the base of the host's exporters: export writes the parts that the subclass
// appended, one unit of work each.
package org.fenbevo.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;

public abstract class Exporter implements IExporter {

    private ISheet sheet;

    private ITopic centralTopic;

    private IDialogSettings dialogSettings = null;

    private List<IExportPart> parts = new ArrayList<IExportPart>();

    /**
     * @param sheet
     *            the exported sheet, or <code>null</code>
     * @param centralTopic
     *            the topic the export starts from, or <code>null</code>
     */
    public Exporter(ISheet sheet, ITopic centralTopic) {
        this.sheet = sheet;
        this.centralTopic = centralTopic;
    }

    public ITopic getCentralTopic() {
        return centralTopic;
    }

    /**
     * The wizard's settings, for the options that the subclass keeps there.
     */
    public void setDialogSettings(IDialogSettings dialogSettings) {
        this.dialogSettings = dialogSettings;
    }

    protected void append(IExportPart part) {
        parts.add(part);
    }

    /**
     * @return whether there is anything to write
     */
    public boolean canStart() {
        return !parts.isEmpty();
    }

    public void start(Display display, Shell shell) throws InvocationTargetException {
    }

    public void export(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
        monitor.beginTask(sheet == null ? "" : sheet.getTitleText(), parts.size()); //$NON-NLS-1$
        for (IExportPart part : parts) {
            if (monitor.isCanceled())
                throw new InterruptedException();
            write(monitor, part);
            monitor.worked(1);
        }
        monitor.done();
    }

    protected abstract void write(IProgressMonitor monitor, IExportPart part)
            throws InvocationTargetException, InterruptedException;

    public void end() throws InvocationTargetException {
    }

}
