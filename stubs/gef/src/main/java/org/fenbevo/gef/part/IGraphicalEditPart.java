// Host stand-in: the graphical edit part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.IViewer;

/**
 * A graphical part that answers hit tests, cursors and tooltips at a point in the coordinates of
 * the viewer's contents layer.
 */
public interface IGraphicalEditPart extends IGraphicalPart {

    IPart findAt(Point position, IViewer.IPartSearchCondition condition);

    Cursor getCursor(Point position);

    IFigure findTooltipAt(Point position);

}
