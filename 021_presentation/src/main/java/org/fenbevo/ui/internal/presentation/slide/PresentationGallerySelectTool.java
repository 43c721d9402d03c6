package org.fenbevo.ui.internal.presentation.slide;

import org.eclipse.ui.IEditorPart;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.ui.gallery.GallerySelectTool;

/**
 * Selects slides in a story's gallery. In the story editor (not in play mode) dragging a slide
 * hands on to the gallery's "move tool", which reorders it.
 */
public class PresentationGallerySelectTool extends GallerySelectTool {

    private final IEditorPart editor;

    private final boolean playMode;

    public PresentationGallerySelectTool(IEditorPart editor, boolean playMode) {
        this.editor = editor;
        this.playMode = playMode;
    }

    @Override
    protected boolean handleMouseDrag(MouseDragEvent me) {
        if (playMode || editor == null || getDomain().getTool("move tool") == null) //$NON-NLS-1$
            return super.handleMouseDrag(me);
        getDomain().setActiveTool("move tool"); //$NON-NLS-1$
        return getDomain().getActiveTool().handleMouseDrag(me, getTargetViewer());
    }

}
