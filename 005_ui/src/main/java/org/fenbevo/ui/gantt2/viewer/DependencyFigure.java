package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.PositionConstants;
import org.fenbevo.ui.gantt2.gefext.PathConnection;

/**
 * The line of a dependency. The orientations name the side of each task bar that it leaves or
 * enters (EAST for a finish, WEST for a start); the router reads them.
 */
public class DependencyFigure extends PathConnection {

    private int sourceOrientation = PositionConstants.NONE;

    private int targetOrientation = PositionConstants.NONE;

    public DependencyFigure() {
        setForegroundColor(Colors.dependency());
    }

    public int getSourceOrientation() {
        return sourceOrientation;
    }

    public void setSourceOrientation(int orientation) {
        if (orientation == this.sourceOrientation)
            return;
        this.sourceOrientation = orientation;
        revalidate();
    }

    public int getTargetOrientation() {
        return targetOrientation;
    }

    public void setTargetOrientation(int orientation) {
        if (orientation == this.targetOrientation)
            return;
        this.targetOrientation = orientation;
        revalidate();
    }

}
