// Host stand-in: the viewer of the pages of the host's resource manager.
package org.fenbevo.ui.internal.resourcemanager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A tree of resource groups and their items; the subclass gives the tree its content, labels and
 * input.
 */
public abstract class ResourceManagerViewer {

    private TreeViewer treeViewer = null;

    public Control createControl(Composite parent) {
        treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        configureViewer(treeViewer);
        return treeViewer.getControl();
    }

    /**
     * Sets the tree's content provider, label provider and input.
     */
    protected abstract void configureViewer(TreeViewer viewer);

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    public Control getControl() {
        return treeViewer == null ? null : treeViewer.getControl();
    }

    public void refresh() {
        if (getControl() != null && !getControl().isDisposed())
            treeViewer.refresh();
    }

    public void reveal(Object element) {
        treeViewer.reveal(element);
    }

    public ISelection getSelection() {
        return getStructuredSelection();
    }

    public IStructuredSelection getStructuredSelection() {
        return treeViewer == null ? StructuredSelection.EMPTY : treeViewer
                .getStructuredSelection();
    }

    public void setSelection(ISelection selection) {
        treeViewer.setSelection(selection, true);
    }

}
