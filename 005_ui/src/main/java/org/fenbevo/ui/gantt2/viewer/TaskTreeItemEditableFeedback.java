/*
 * Picks an inline-edit tracker for a task tree row from the cell under the pointer. findTracker
 * finds the figure at the absolute position in the host part's title layer and reads that figure's
 * layout constraint as a column key. It returns the matching column tracker, built on that figure,
 * the tree canvas and the host.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.ui.gantt2.gefext.AbstractFeedback;
import org.fenbevo.ui.gantt2.gefext.ITracker;

public class TaskTreeItemEditableFeedback extends AbstractFeedback {

    public TaskTreeItemEditableFeedback() {
    }

    /**
     * @see org.fenbevo.ui.gantt2.gefext.ITrackerFeedback#findTracker(org.eclipse.draw2d.geometry.Point)
     */
    @Override
    public ITracker findTracker(Point absolutePos) {
        // The host part must be a TaskTreeItemPart, or the cast fails.
        TaskTreeItemPart host = (TaskTreeItemPart) getHost();
        IFigure fig = host.getTitleLayer().findFigureAt(absolutePos);
        if (fig != null) {
            FigureCanvas canvas = host.getTaskTreeViewer().getCanvas();
            Object constraint = fig.getParent().getLayoutManager()
                    .getConstraint(fig);
            // Only these six keys get an editor; any other key, or no figure at the position,
            // falls through to the superclass tracker.
            if ("Task".equals(constraint)) { //$NON-NLS-1$
                return new TaskTreeTitleEditableTracker(fig, canvas, host);
            } else if ("Start".equals(constraint)) { //$NON-NLS-1$
                return new TaskTreeStartDateEditableTracker(fig, canvas, host);
            } else if ("End".equals(constraint)) { //$NON-NLS-1$
                return new TaskTreeEndDateEditableTracker(fig, canvas, host);
            } else if ("Assignee".equals(constraint)) { //$NON-NLS-1$
                return new TaskTreeAssigneeEditableTracker(fig, canvas, host);
            } else if ("Priority".equals(constraint)) { //$NON-NLS-1$
                return new TaskTreePriorityEditableTracker(fig, canvas, host);
            } else if ("Progress".equals(constraint)) { //$NON-NLS-1$
                return new TaskTreeProgressEditableTracker(fig, canvas, host);
            }
        }
        return super.findTracker(absolutePos);
    }

}
