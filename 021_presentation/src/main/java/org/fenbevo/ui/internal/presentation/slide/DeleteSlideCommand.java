/*
 * Undoable removal of one slide or of a list of slides from a story. redo deletes the slides and
 * records where each one was; undo puts them back at those positions. Both then call the
 * SourceCommand implementation.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.gef.command.SourceCommand;

public class DeleteSlideCommand extends SourceCommand {

    private PresentationStory story;

    private PresentationSlide slide;

    private List<PresentationSlide> slides;

    private Map<PresentationSlide, Integer> indexMap;

    /**
     * For a single slide the index is taken in the constructor, so undo restores it to its
     * position at creation time.
     */
    private int oldIndex = -1;

    public DeleteSlideCommand(final PresentationStory story,
            final PresentationSlide slide) {
        super(slide);
        this.story = story;
        this.slide = slide;
        this.oldIndex = slide.getIndex();
    }

    public DeleteSlideCommand(final PresentationStory story,
            final List<PresentationSlide> slides) {
        super(slides);
        this.story = story;
        this.slides = slides;
        indexMap = new HashMap<PresentationSlide, Integer>();
    }

    @Override
    public void redo() {
        if (slide != null) {
            story.deleteSlide(slide);
        } else {
            if (!slides.isEmpty()) {
                for (PresentationSlide s : slides) {
                    // Each index is read just before that slide's own deletion, after the earlier
                    // slides in the list are gone.
                    int i = s.getIndex();
                    indexMap.put(s, new Integer(i));
                    story.deleteSlide(s);
                }
            }
        }
        super.redo();
    }

    @Override
    public void undo() {
        if (slide != null) {
            story.addSlide(slide, oldIndex);
        } else {
            if (!slides.isEmpty()) {
                int size = slides.size();
                // Restores in reverse order, so each add sees the list as it was when that slide's
                // index was recorded. Removing the map entry means the next redo records fresh
                // indices.
                for (int i = size; i > 0; i--) {
                    PresentationSlide s = slides.get(i - 1);
                    int index = indexMap.get(s).intValue();
                    story.addSlide(s, index);
                    indexMap.remove(s);
                }
            }
        }
        super.undo();
    }

}
