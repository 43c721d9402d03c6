/*
 * Computes the outline of a dependency figure as an orthogonal polyline from the source anchor to
 * the target anchor. The line leaves and enters each bar horizontally on the sides given by the
 * figure's orientations. route builds the path through getPoints and stores it on the connection.
 * With no anchors or an unset orientation, it stores a zero-length segment at the origin instead.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.PositionConstants;
import org.fenbevo.gef.draw2d.geometry.PrecisionPoint;
import org.fenbevo.ui.gantt2.gefext.IConnection;
import org.fenbevo.ui.gantt2.gefext.IConnectionRouter;
import org.fenbevo.ui.gantt2.gefext.IPathShape;
import org.fenbevo.ui.gantt2.gefext.PathDescriptor;

public class DependencyPathRouter implements IConnectionRouter {

    private static final int HALF_BAR_HEIGHT = 9;

    /**
     * Horizontal distance the line runs out from each anchor before turning; it is also the
     * vertical step used when the line doubles back.
     */
    private static final int EXPANSION = 9;

    public void route(IConnection connection) {
        if (!(connection instanceof IPathShape))
            return;

        PathDescriptor path = new PathDescriptor();
        getPoints(connection, path);
        if (path.isEmpty()) {
            path.moveTo(0, 0);
            path.lineTo(0, 0);
        }
        ((IPathShape) connection).setOutlinePath(path);
    }

    public void invalidate(IConnection connection) {
    }

    private void getPoints(IConnection connection, PathDescriptor path) {
        DependencyFigure figure = (DependencyFigure) connection;
        if (figure.getSourceAnchor() == null
                || figure.getTargetAnchor() == null)
            return;

        int sourceOrientation = figure.getSourceOrientation();
        int targetOrientation = figure.getTargetOrientation();
        if (sourceOrientation == PositionConstants.NONE
                || targetOrientation == PositionConstants.NONE)
            return;

        PrecisionPoint sourceLoc = figure.getSourceAnchor().getLocation(
                sourceOrientation, 0);
        PrecisionPoint targetLoc = figure.getTargetAnchor().getLocation(
                targetOrientation, 0);

        path.moveTo(sourceLoc);

        double sourceX;
        if (sourceOrientation == PositionConstants.EAST) {
            sourceX = sourceLoc.x + EXPANSION;
        } else {
            sourceX = sourceLoc.x - EXPANSION;
        }
        sourceLoc.x = sourceX;

        double targetX;
        if (targetOrientation == PositionConstants.EAST) {
            targetX = targetLoc.x + EXPANSION;
        } else {
            targetX = targetLoc.x - EXPANSION;
        }

        // Same side: one vertical leg at the outermost x. For example, EAST-EAST with the source
        // at x=100 and the target at x=50 gives 109 and 59, and max picks 109, so the line runs
        // back to the target at 50.
        if (sourceOrientation == targetOrientation) {
            if (sourceOrientation == PositionConstants.EAST) {
                sourceLoc.x = Math.max(sourceLoc.x, targetX);
            } else {
                sourceLoc.x = Math.min(sourceLoc.x, targetX);
            }
        } else if (sourceOrientation == PositionConstants.EAST
                && sourceLoc.x > targetX
                || sourceOrientation == PositionConstants.WEST
                && sourceLoc.x < targetX) {
            path.lineTo(sourceLoc);
            if (targetLoc.y > sourceLoc.y) {
                sourceLoc.y += EXPANSION;
            } else {
                sourceLoc.y -= EXPANSION;
            }
            path.lineTo(sourceLoc);
            sourceLoc.x = targetX;
        } else {
            // Otherwise the vertical leg sits midway. For example, an east source at x=100 becomes
            // 109, a west target at x=200 becomes 191, and the leg is at x=150.
            sourceLoc.x = (sourceLoc.x + targetX) * 0.5;
        }
        path.lineTo(sourceLoc);
        sourceLoc.y = targetLoc.y;
        path.lineTo(sourceLoc);
        path.lineTo(targetLoc);
    }

}
