// Host stand-in: the host's start of a story's presentation (package
// org.fenbevo.ui.internal.e4handlers of org.fenbevo.ui), built into the presentation bundle whose
// window it opens.
package org.fenbevo.ui.internal.e4handlers;

import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.internal.presentation.slide.PresentationStory;
import org.fenbevo.ui.internal.presentation.slide.PresentationStoryWindow;

public class StartPresentationStoryHandler {

    /**
     * Plays the story full screen on the editor's map.
     */
    public static void execute(Shell shell, IGraphicalEditor editor, PresentationStory story) {
        PresentationStoryWindow window = new PresentationStoryWindow(shell, story);
        window.setSourceEditor(editor);
        window.open();
    }

}
