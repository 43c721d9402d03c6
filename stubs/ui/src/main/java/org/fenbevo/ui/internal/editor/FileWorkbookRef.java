// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.fenbevo.core.Core;
import org.fenbevo.core.IWorkbook;

/**
 * A workbook file as a workbook ref.
 */
public class FileWorkbookRef extends AbstractWorkbookRef {

    private final File file;

    public FileWorkbookRef(File file) {
        super(file.toURI(), null);
        this.file = file;
        setModificationTime(file.lastModified());
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean exists() {
        return file.isFile();
    }

    @Override
    protected IWorkbook doLoadWorkbookFromURI(IProgressMonitor monitor, URI uri)
            throws InterruptedException, InvocationTargetException {
        try {
            return Core.getWorkbookBuilder().loadFromPath(file.getAbsolutePath());
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        }
    }

}
