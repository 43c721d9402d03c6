/*
 * Undoable command that adds slides to a presentation story in one of two modes chosen by the
 * constructor: a list of slides appended in list order, or a single slide inserted at a given
 * index. Undo deletes the same slide objects. A usage event is recorded each time a command is
 * constructed, not each time it runs.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.fenbevo.gef.command.SourceCommand;

public class AddSlideCommand extends SourceCommand {

    private PresentationStory story;

    private List<PresentationSlide> slides;

    private PresentationSlide slide;

    private int index;

    public AddSlideCommand(PresentationStory story,
            List<PresentationSlide> slides) {
        super(slides);
        this.story = story;
        this.slides = slides;
        VerifyUI20141031.getUsageDataCollector().trackEvent("Presentation", "AddSlide"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public AddSlideCommand(PresentationStory story, PresentationSlide slide,
            int index) {
        super(slide);
        this.story = story;
        this.slide = slide;
        this.index = index;
        VerifyUI20141031.getUsageDataCollector().trackEvent("Presentation", "AddSlide"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void redo() {
        // Each constructor sets only one of `slide` and `slides`, so exactly one branch runs.
        if (slide != null) {
            story.addSlide(slide, index);
        } else if (slides != null) {
            for (PresentationSlide s : slides) {
                story.addSlide(s);
            }
        }
        super.redo();
    }

    @Override
    public void undo() {
        // Slides are removed by object rather than by index.
        if (slide != null) {
            story.deleteSlide(slide);
        } else if (slides != null) {
            for (PresentationSlide s : slides) {
                story.deleteSlide(s);
            }
        }
        super.undo();
    }

}
