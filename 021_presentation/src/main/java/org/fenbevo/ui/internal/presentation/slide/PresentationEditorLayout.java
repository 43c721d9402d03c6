/*
 * Editor layout that lays a PresentationStoryEditCover over the editor while slide editing is
 * active. activate builds the cover, takes its SWT layout, registers it for selection changes and
 * sets isSlideBaseMode to true on the active page's shell. deactivate sets the flag to false,
 * unregisters the cover and disposes it. setSelectionProvider must be called before activate, and
 * setCurrentStory only after it, because both use fields that activate relies on or creates.
 */
package org.fenbevo.ui.internal.presentation.slide;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.editor.IEditorLayout;
import org.fenbevo.ui.internal.editor.IEditorLayoutManager;

public class PresentationEditorLayout implements IEditorLayout {

    /**
     * Shell data key, true while this layout is active and false after deactivate.
     */
    private static final String SLIDE_BASE_MODE = "isSlideBaseMode";
    private IEditorLayoutManager layoutManager;
    private PresentationStory story;
    private ISelectionProvider selectionProvider;
    private Layout layout = null;
    private PresentationStoryEditCover cover;
    private IGraphicalEditor editor;

    public PresentationEditorLayout(IEditorLayoutManager layoutManager,
            PresentationStory story, IGraphicalEditor editor) {
        this.layoutManager = layoutManager;
        this.story = story;
        this.editor = editor;
    }

    public void setSelectionProvider(ISelectionProvider selectionProvider) {
        this.selectionProvider = selectionProvider;
    }

    public PresentationStory getCurrentStory() {
        return story;
    }

    public void setCurrentStory(PresentationStory story) {
        // Also forwarded to the cover, which exists only after activate has run.
        this.story = story;
        cover.setCurrentStory(story);
    }

    public void activate(Composite parent) {
        cover = new PresentationStoryEditCover(parent, story, layoutManager,
                editor, selectionProvider);
        cover.create();
        // getSWTLayout returns null until this line has run.
        layout = cover.getParentLayout();
        selectionProvider.addSelectionChangedListener(cover);
        editor.getActivePageInstance().getControl().getShell()
                .setData(SLIDE_BASE_MODE, true);
    }

    public void deactivate(Composite parent) {
        // The flag is cleared and the listener removed before the cover is disposed.
        editor.getActivePageInstance().getControl().getShell()
                .setData(SLIDE_BASE_MODE, false);
        selectionProvider.removeSelectionChangedListener(cover);
        cover.dispose();
    }

    public Layout getSWTLayout() {
        return layout;
    }

}
