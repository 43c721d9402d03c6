// Host stand-in: the host's tool that resizes a rectangle by the handles of its feedback.
package org.fenbevo.ui.internal.tools;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.service.IBendPointsFeedback;
import org.fenbevo.gef.service.IFeedback;
import org.fenbevo.gef.tool.DraggingTool;

/**
 * The drag moves the sides of the source area that the handle under the press stands for (see
 * IBendPointsFeedback.getOrientation); the area is changed in place and its feedback updated. A
 * press on no handle changes nothing.
 */
public abstract class FeedbackResizeTool extends DraggingTool {

    private Rectangle initArea = null;

    private int orientation = PositionConstants.NONE;

    protected abstract Rectangle getSourceArea();

    protected abstract IFeedback getSourceFeedback();

    @Override
    protected void start() {
        Rectangle area = getSourceArea();
        initArea = area == null ? null : area.getCopy();
        orientation = PositionConstants.NONE;
    }

    @Override
    protected void onDragging(Point cursorPosition, MouseDragEvent me) {
        Rectangle area = getSourceArea();
        IFeedback feedback = getSourceFeedback();
        if (area == null || initArea == null)
            return;
        if (orientation == PositionConstants.NONE
                && feedback instanceof IBendPointsFeedback)
            orientation = ((IBendPointsFeedback) feedback).getOrientation(getTargetViewer()
                    .getZoomManager().getScaled(me.startingLocation));
        Dimension offset = me.getDisplacement();
        int left = initArea.x, top = initArea.y;
        int right = initArea.right(), bottom = initArea.bottom();
        if ((orientation & PositionConstants.WEST) != 0)
            left += offset.width;
        if ((orientation & PositionConstants.EAST) != 0)
            right += offset.width;
        if ((orientation & PositionConstants.NORTH) != 0)
            top += offset.height;
        if ((orientation & PositionConstants.SOUTH) != 0)
            bottom += offset.height;
        area.setBounds(new Rectangle(Math.min(left, right), Math.min(top, bottom),
                Math.abs(right - left), Math.abs(bottom - top)));
        if (feedback != null)
            feedback.update();
    }

}
