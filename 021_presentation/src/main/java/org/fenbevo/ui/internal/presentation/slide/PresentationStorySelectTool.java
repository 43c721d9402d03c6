/*
 * A mind-map select tool that, on the first mouse down, shows the presentation control bar by
 * running the registered control bar action and consumes that click; later clicks get the normal
 * selection behaviour.
 */
package org.fenbevo.ui.internal.presentation.slide;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IAction;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.ui.internal.tools.MindMapSelectTool;

public class PresentationStorySelectTool extends MindMapSelectTool {

    private boolean showingControlBar = false;

    public boolean handleMouseDown(MouseEvent me) {
        if (checkControlBar(me)) {
            return true;
        }
        return super.handleMouseDown(me);
    }

    /**
     * detectControlBar always reports true, so showingControlBar flips from false to true only on
     * the first press, and only that press shows the bar.
     */
    private boolean checkControlBar(MouseEvent me) {
        Point cursorLocation = me.cursorLocation;
        boolean wasShowingControlBar = showingControlBar;
        boolean isShowingControlBar = detectControlBar();
        showingControlBar = isShowingControlBar;
        if (!wasShowingControlBar && isShowingControlBar) {
            showControlBar();
            return true;
        }
        return false;
    }

    private boolean detectControlBar() {
        return true;
    }

    /**
     * Looks up the action in the viewer's actions property; a missing registry or action does
     * nothing.
     */
    protected void showControlBar() {
        IActionRegistry actionRegistry = (IActionRegistry) getTargetViewer()
                .getProperties().get("actions"); //$NON-NLS-1$
        if (actionRegistry != null) {
            IAction action = actionRegistry
                    .getAction("org.fenbevo.ui.presentation.story.action.controlbar"); //$NON-NLS-1$
            if (action != null)
                action.run();
        }
    }
}
