/*
 * Selection feedback for a task tree item that highlights the item's title figure and adds
 * click-to-fold on its chevron. findTracker sends points inside the chevron to a tracker that
 * toggles the host task's folded state in the edit domain's configurations. Every other point gets
 * the inherited tracker.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.ui.gantt2.gefext.AbstractTracker;
import org.fenbevo.ui.gantt2.gefext.ITracker;

public class TaskTreeItemSelectionFeedback extends BackgroundSelectionFeedback {

    private class FoldingTracker extends AbstractTracker {
        @Override
        public boolean handleMouseDown(MouseEvent me, IViewer viewer) {
            ((GanttEditDomain) getEditDomain()).getConfigurations()
                    .toggleFolded(TaskTreeItemSelectionFeedback.this.getHost()
                            .getTask());
            return true;
        }
    }

    /**
     * Stays null until the first chevron hit, then is built once and reused for later hits.
     */
    private ITracker foldingTracker = null;

    @Override
    public TaskTreeItemPart getHost() {
        return (TaskTreeItemPart) super.getHost();
    }

    protected IFigure getHostFigure() {
        return getHost().getTitle();
    }

    @Override
    public ITracker findTracker(Point p) {
        if (getHost().getChevron().containsPoint(p)) {
            if (foldingTracker == null) {
                foldingTracker = new FoldingTracker();
            }
            return foldingTracker;
        }
        return super.findTracker(p);
    }

}
