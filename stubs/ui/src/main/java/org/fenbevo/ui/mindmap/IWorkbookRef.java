// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.fenbevo.core.IWorkbook;

/**
 * Where a workbook is kept (a file, the cloud, ...), named by a URI: it loads, saves and imports
 * the workbook.
 */
public interface IWorkbookRef extends IAdaptable {

    URI getURI();

    String getName();

    boolean exists();

    long getModificationTime();

    InputStream getPreviewImageData(String sheetId,
            org.fenbevo.ui.internal.editor.MindMapPreviewOptions options) throws IOException;

    /**
     * Loads the workbook (see {@link #getWorkbook()}).
     */
    void open(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException;

    void close(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException;

    void save(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException;

    /**
     * Replaces this workbook's content with the source's, and saves it.
     */
    void importFrom(IProgressMonitor monitor, IWorkbookRef source)
            throws InterruptedException, InvocationTargetException;

    /**
     * @return the loaded workbook, or null
     */
    IWorkbook getWorkbook();

    boolean isInState(int state);

}
