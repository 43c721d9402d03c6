/*
 * Runs when one of StoryMenu's direct items is chosen. It reads the story id from the item's
 * container data, finds that story in the active editor's workbook through
 * PresentationStoryManager, and shows it in the editor. If a presentation layout is already active
 * it only switches story; otherwise it restores the default layout and installs a new presentation
 * layout. The work runs inside the Runnable given to runAction20141031.
 */
package org.fenbevo.ui.internal.presentation.slide;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.editor.IEditorLayout;
import org.fenbevo.ui.internal.editor.IEditorLayoutManager;
import org.fenbevo.ui.internal.presentation.PresentationMessages;

public class StoryMenuItemHandler {

    @Execute
    public void execute(final IWorkbenchPage page, final MDirectMenuItem item) {
        // This check happens before runAction20141031. Inside the Runnable the active editor is
        // read again and cast to IGraphicalEditor without a second check.
        if (!(page.getActiveEditor() instanceof IGraphicalEditor))
            return;

        VerifyUI20141031
                .runAction20141031(
                        "StoryPresentation", //$NON-NLS-1$
                        PresentationMessages.ShowPresentationAction_name,
                        3, new Runnable() {
                            public void run() {
                                IGraphicalEditor editor = (IGraphicalEditor) page
                                        .getActiveEditor();
                                IWorkbook workbook = getWorkbook(editor);
                                if (workbook == null)
                                    return;
                                // If no story matches the stored id, the layout is left as it is.
                                PresentationStory story = PresentationStoryManager.instance.getStory(
                                        workbook, item.getContainerData());
                                if (story != null) {
                                    IEditorLayoutManager manager = (IEditorLayoutManager) editor
                                            .getAdapter(IEditorLayoutManager.class);
                                    IEditorLayout layout = manager
                                            .getActiveLayout();
                                    if (layout instanceof PresentationEditorLayout) {
                                        PresentationEditorLayout layout2 = (PresentationEditorLayout) layout;
                                        layout2.setCurrentStory(story);
                                    } else {
                                        // The default layout is restored before the new
                                        // presentation layout is made active, the same order
                                        // StoryMenu2 uses.
                                        manager.restoreDefault();
                                        PresentationEditorLayout layout2 = new PresentationEditorLayout(
                                                manager, story, editor);
                                        layout2.setSelectionProvider(editor
                                                .getSite()
                                                .getSelectionProvider());
                                        manager.setActiveLayout(layout2);
                                    }
                                }
                            }
                        }, null);
    }

    /**
     * Returns null when the editor has no IViewer adapter.
     */
    private IWorkbook getWorkbook(IEditorPart editor) {
        IViewer viewer = (IViewer) MindMapUIPlugin.getAdapter(editor,
                IViewer.class);
        if (viewer != null) {
            return (IWorkbook) viewer.getAdapter(IWorkbook.class);
        }
        return null;
    }

}
