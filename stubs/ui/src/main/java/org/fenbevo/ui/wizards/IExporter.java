// Host stand-in: an exporter that a DocumentExportWizard runs.
package org.fenbevo.ui.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs outside the display thread: start, export, then end, which completes the target file.
 */
public interface IExporter {

    void start(Display display, Shell shell) throws InvocationTargetException;

    void export(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

    void end() throws InvocationTargetException;

}
