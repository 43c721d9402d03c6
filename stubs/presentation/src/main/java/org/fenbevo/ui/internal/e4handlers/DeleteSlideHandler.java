// Host stand-in: the host's delete in a story's slide gallery (package
// org.fenbevo.ui.internal.e4handlers of org.fenbevo.ui), built into the presentation bundle whose
// story editor it serves.
package org.fenbevo.ui.internal.e4handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.ui.internal.presentation.slide.PresentationStoryEditCover;

public class DeleteSlideHandler extends AbstractHandler {

    /**
     * Runs the delete helper that the story editor keeps on its shell: it deletes the selected
     * slides.
     */
    public Object execute(ExecutionEvent event) {
        Shell shell = HandlerUtil.getActiveShell(event);
        Object helper = shell == null ? null
                : shell.getData(PresentationStoryEditCover.DATA_STORY_DELETE_SLIDE_HELPER);
        if (helper instanceof Runnable)
            ((Runnable) helper).run();
        return null;
    }

}
