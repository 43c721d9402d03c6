/*
 * Selection provider and topic context for the brainstorm viewer that keeps a source graphical
 * editor in step. Setting a selection finds the sheet behind it, selects it on the editor page
 * showing that sheet, switches the editor to that page, and then selects it in the brainstorm
 * viewer. Without a source editor it offers no adapter, returns an empty selection and ignores
 * selection changes.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.fenbevo.core.ISheet;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.internal.TopicContextService;
import org.fenbevo.ui.util.MindMapUtils;

public class BrainstormTopicContextService extends TopicContextService
        implements ISelectionProvider {

    private IGraphicalEditor sourceEditor;

    public BrainstormTopicContextService(IViewer viewer,
            IGraphicalEditor sourceEditor) {
        super(viewer);
        this.sourceEditor = sourceEditor;
    }

    /**
     * Returns itself as the ISelectionProvider only when a source editor exists, and null for any
     * other request.
     */
    public Object getAdapter(Class adapter) {
        if (sourceEditor != null && adapter == ISelectionProvider.class) {
            return this;
        }
        return null;
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        // do nothing

    }

    public ISelection getSelection() {
        // The brainstorm viewer's own selection is the provided selection.
        return sourceEditor != null ? getViewer().getSelection()
                : StructuredSelection.EMPTY;
    }

    public void removeSelectionChangedListener(
            ISelectionChangedListener listener) {
        // do nothing
    }

    public void setSelection(ISelection selection) {
        if (sourceEditor != null) {
            // A null sheet still matches a page whose input is null. If none matches, only the
            // brainstorm viewer is updated.
            ISheet targetSheet = findSheet(selection);
            IGraphicalEditorPage targetPage = findPage(targetSheet);
            if (targetPage != null)
                targetPage.getViewer().setSelection(selection);
            if (targetPage != null
                    && targetPage != sourceEditor.getActivePageInstance()) {
                sourceEditor.setActivePage(targetPage.getIndex());
            }
            getViewer().setSelection(selection, true);
        }
    }

    /**
     * Matches by identity or equals(), returning the first page in the editor's order.
     */
    private IGraphicalEditorPage findPage(Object input) {
        for (IGraphicalEditorPage page : sourceEditor.getPages()) {
            Object pageInput = page.getInput();
            if (pageInput == input
                    || (input != null && input.equals(pageInput)))
                return page;
        }
        return null;
    }

    /**
     * Uses the sheet of the first element that resolves to one. Non-structured selections give
     * null.
     */
    private ISheet findSheet(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            for (Object e : ((IStructuredSelection) selection).toArray()) {
                ISheet sheet = MindMapUtils.findSheet(e);
                if (sheet != null)
                    return sheet;
            }
        }
        return null;
    }

}
