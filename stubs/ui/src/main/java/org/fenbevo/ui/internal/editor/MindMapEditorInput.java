// Host stand-in: the mind-map editor's input, a workbook and the file it is saved in.
package org.fenbevo.ui.internal.editor;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.fenbevo.core.IWorkbook;

public class MindMapEditorInput implements IEditorInput {

    private final IWorkbook workbook;

    private String path;

    /**
     * @param path
     *            the workbook's file, or <code>null</code> for a new workbook
     */
    public MindMapEditorInput(IWorkbook workbook, String path) {
        this.workbook = workbook;
        this.path = path;
    }

    public IWorkbook getWorkbook() {
        return workbook;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean exists() {
        return path != null;
    }

    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public String getName() {
        return path == null ? "Untitled" : new File(path).getName(); //$NON-NLS-1$
    }

    public IPersistableElement getPersistable() {
        return null;
    }

    public String getToolTipText() {
        return path == null ? getName() : path;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IWorkbook.class)
            return (T) workbook;
        return null;
    }

}
