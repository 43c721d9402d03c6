/*
 * An undoable command that replaces the slide at index in a story with a list of slides, inserted
 * from that index onward. The constructor captures the slide currently at index, so undo can
 * delete the new slides and put the old one back at its position.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.List;

import org.fenbevo.gef.command.SourceCommand;

public class UpdateSlideCommand extends SourceCommand {

    private PresentationStory story;

    private List<PresentationSlide> slides;

    private int index;

    private int oldIndex;

    private PresentationSlide oldSlide;

    public UpdateSlideCommand(PresentationStory story,
            List<PresentationSlide> slides, int index) {
        super(slides);
        this.oldIndex = -1;
        this.story = story;
        this.slides = slides;
        this.index = index;
        this.oldIndex = index;
        this.oldSlide = story.getSlides().get(oldIndex);
    }

    /**
     * Example, with addSlide inserting at the given position: slides A, B, C with index 1 and new
     * slides X, Y. Redo deletes B and inserts X at 1 and Y at 2, giving A, X, Y, C. Undo removes X
     * and Y, then reinserts B at 1.
     */
    public void redo() {
        story.deleteSlide(oldSlide);
        int i = index;
        for (PresentationSlide slide : slides) {
            story.addSlide(slide, i++);
        }
        super.redo();
    }

    public void undo() {
        for (PresentationSlide slide : slides) {
            story.deleteSlide(slide);
        }
        story.addSlide(oldSlide, oldIndex);
        super.undo();
    }

}
