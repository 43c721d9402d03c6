// Host stand-in: the mind-map editor's input, a workbook and the file it is saved in.
package org.fenbevo.ui.internal.editor;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.ui.mindmap.IWorkbookRef;

public class MindMapEditorInput implements IEditorInput {

    private final IWorkbook workbook;

    private String path;

    private final IWorkbookRef workbookRef;

    /**
     * @param path
     *            the workbook's file, or <code>null</code> for a new workbook
     */
    public MindMapEditorInput(IWorkbook workbook, String path) {
        this.workbook = workbook;
        this.path = path;
        this.workbookRef = null;
    }

    /**
     * An input kept by a workbook ref, which loads and saves the workbook.
     */
    public MindMapEditorInput(IWorkbookRef workbookRef) {
        this.workbook = null;
        this.workbookRef = workbookRef;
    }

    public IWorkbookRef getWorkbookRef() {
        return workbookRef;
    }

    public IWorkbook getWorkbook() {
        if (workbookRef != null)
            return workbookRef.getWorkbook();
        return workbook;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean exists() {
        if (workbookRef != null)
            return workbookRef.exists();
        return path != null;
    }

    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public String getName() {
        if (workbookRef != null)
            return String.valueOf(workbookRef.getName());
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
            return (T) getWorkbook();
        if (adapter == IWorkbookRef.class)
            return (T) workbookRef;
        return null;
    }

}
