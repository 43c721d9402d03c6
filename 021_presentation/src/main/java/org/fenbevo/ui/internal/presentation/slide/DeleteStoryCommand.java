/*
 * Undoable removal of a presentation story from its workbook through the PresentationStoryManager
 * singleton, keeping the editor layout consistent. After deletion the presentation layout moves to
 * the first remaining story, or the editor returns to its default layout. undo re-inserts the
 * story at its old position and shows it, creating a presentation layout if none is active.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.List;

import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.command.SourceCommand;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.editor.IEditorLayout;
import org.fenbevo.ui.internal.editor.IEditorLayoutManager;

public class DeleteStoryCommand extends SourceCommand {

    private PresentationStory story;

    private int oldIndex = -1;

    private IGraphicalEditor editor;

    private IEditorLayoutManager layoutManager;

    public DeleteStoryCommand(PresentationStory story, IGraphicalEditor editor) {
        super(story);
        this.story = story;
        this.editor = editor;
        // The layout manager is looked up once through the editor's adapter and is used by both
        // redo and undo.
        this.layoutManager = (IEditorLayoutManager) editor
                .getAdapter(IEditorLayoutManager.class);
    }

    @Override
    public void redo() {
        IWorkbook wb = story.getOwnedWorkbook();
        // The position is captured only on the first redo and kept for every later undo.
        if (oldIndex < 0) {
            oldIndex = PresentationStoryManager.instance.getStories(wb).indexOf(
                    story);
        }
        PresentationStoryManager.instance.deleteStory(wb, story);
        List<PresentationStory> stories = PresentationStoryManager.instance
                .getStories(wb);
        // When no stories remain, or a non-presentation layout is active, the editor falls back to
        // its default layout.
        if (stories.size() > 0) {
            IEditorLayout currentEditorLayout = layoutManager
                    .getActiveLayout();
            if (currentEditorLayout instanceof PresentationEditorLayout) {
                PresentationEditorLayout layout = (PresentationEditorLayout) currentEditorLayout;
                layout.setCurrentStory(stories.get(0));
            } else {
                layoutManager.restoreDefault();
            }
        } else {
            layoutManager.restoreDefault();
        }
        super.redo();
    }

    @Override
    public void undo() {
        IWorkbook wb = story.getOwnedWorkbook();
        PresentationStoryManager.instance.addStory(wb, story, oldIndex);
        IEditorLayout currentEditorLayout = layoutManager.getActiveLayout();
        if (currentEditorLayout instanceof PresentationEditorLayout) {
            PresentationEditorLayout layout = (PresentationEditorLayout) currentEditorLayout;
            layout.setCurrentStory(story);
        } else {
            // The new layout gets the editor's selection provider before it is made active.
            layoutManager.restoreDefault();
            PresentationEditorLayout layout = new PresentationEditorLayout(
                    layoutManager, story, editor);
            layout.setSelectionProvider(editor.getSite().getSelectionProvider());
            layoutManager.setActiveLayout(layout);
        }
        super.undo();
    }

}
