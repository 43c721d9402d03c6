/*
 * Extracts a theme from the mind map in the active graphical editor and selects the new theme in
 * the view. It finds the editor through the view's page, adapts the editor's active page to
 * IMindMap, and passes the view's shell and the editor's command stack to the inherited
 * extractTheme.
 */
package org.fenbevo.ui.internal.meggy;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.mindmap.IMindMap;

@Deprecated
public class ExtractThemeActionDelegate extends BaseExtractThemeActionDelegate
        implements IViewActionDelegate {

    private IViewPart view;

    public void init(IViewPart view) {
        this.view = view;
    }

    public void run(IAction action) {
        VerifyUI20141031.runAction20141031(Messages.ExtractThemeAction_name, 7,
                new Runnable() {
                    public void run() {
                        extract();
                    }
                });
    }

    /**
     * Each failed step ends the action quietly: no editor, not a graphical editor, no active page,
     * no mind map adapter, or a cancelled or failed extraction.
     */
    private void extract() {
        IEditorPart editor = view.getSite().getPage().getActiveEditor();
        if (editor == null || !(editor instanceof IGraphicalEditor))
            return;
        IGraphicalEditor ge = (IGraphicalEditor) editor;
        IGraphicalEditorPage page = ge.getActivePageInstance();
        if (page == null)
            return;
        IMindMap mindmap = (IMindMap) page.getAdapter(IMindMap.class);
        if (mindmap == null)
            return;
        IStyle newTheme = extractTheme(view.getSite().getShell(), mindmap,
                ge.getCommandStack());
        if (newTheme == null)
            return;
        // The new theme is set as the selection of the view's selection provider.
        if (view != null) {
            view.getSite().getSelectionProvider()
                    .setSelection(new StructuredSelection(newTheme));
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
