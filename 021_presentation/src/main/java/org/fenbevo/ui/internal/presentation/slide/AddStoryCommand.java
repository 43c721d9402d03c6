/*
 * Undoable command that registers a new presentation story for a workbook and makes the editor
 * show it. If a presentation layout is already active, redo switches that layout to the new story
 * and remembers the story it showed before. Otherwise redo resets the editor to its default layout
 * and installs a new presentation layout for the story. Undo unregisters the story and either
 * switches back to the remembered story or returns to the default layout.
 */
package org.fenbevo.ui.internal.presentation.slide;

import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.command.SourceCommand;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.editor.IEditorLayout;
import org.fenbevo.ui.internal.editor.IEditorLayoutManager;

public class AddStoryCommand extends SourceCommand {

    private IWorkbook workbook;

    private PresentationStory oldStory;

    private PresentationStory story;

    private IGraphicalEditor editor;

    private IEditorLayoutManager layoutManager;

    public AddStoryCommand(IWorkbook workbook, PresentationStory story,
            IGraphicalEditor editor) {
        super(story);
        this.workbook = workbook;
        this.story = story;
        this.editor = editor;
        // The layout manager is resolved once, at construction, from the editor's adapter.
        this.layoutManager = (IEditorLayoutManager) editor
                .getAdapter(IEditorLayoutManager.class);
    }

    @Override
    public void redo() {
        PresentationStoryManager.instance.addStory(workbook, story);

        IEditorLayout currentEditorLayout = layoutManager.getActiveLayout();
        if (currentEditorLayout instanceof PresentationEditorLayout) {
            PresentationEditorLayout layout = (PresentationEditorLayout) currentEditorLayout;
            oldStory = layout.getCurrentStory();
            layout.setCurrentStory(story);
        } else {
            // The default is restored before the new presentation layout becomes active, and the
            // new layout is given the editor site's selection provider.
            layoutManager.restoreDefault();
            PresentationEditorLayout layout = new PresentationEditorLayout(
                    layoutManager, story, editor);
            layout.setSelectionProvider(editor.getSite()
                    .getSelectionProvider());
            layoutManager.setActiveLayout(layout);
        }

        super.redo();
    }

    @Override
    public void undo() {
        PresentationStoryManager.instance.deleteStory(workbook, story);

        // A null `oldStory` means redo installed a fresh layout, or the previous layout had no
        // current story; in both cases undo returns to the default layout.
        if (oldStory == null) {
            layoutManager.restoreDefault();
        } else {
            IEditorLayout currentEditorLayout = layoutManager.getActiveLayout();
            if (currentEditorLayout instanceof PresentationEditorLayout) {
                PresentationEditorLayout layout = (PresentationEditorLayout) currentEditorLayout;
                layout.setCurrentStory(oldStory);
            } else {
                // If some other layout became active after redo, undo falls back to the default
                // layout instead of restoring the story.
                layoutManager.restoreDefault();
            }
        }

        super.undo();
    }

}
