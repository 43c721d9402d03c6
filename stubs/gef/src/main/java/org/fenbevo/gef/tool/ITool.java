// Host stand-in: the tool of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.tool;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.KeyEvent;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;

/**
 * Turns the mouse events of a viewer into actions. An edit domain holds the tools and activates
 * one at a time. The handle methods return true when the tool handled the event.
 */
public interface ITool {

    EditDomain getDomain();

    void setDomain(EditDomain domain);

    void activate(ITool prevTool);

    void deactivate(ITool nextTool);

    boolean isActive();

    boolean handleMouseDown(MouseEvent me, IViewer viewer);

    boolean handleMouseUp(MouseEvent me, IViewer viewer);

    boolean handleMouseDoubleClick(MouseEvent me, IViewer viewer);

    boolean handleMouseMove(MouseEvent me, IViewer viewer);

    boolean handleMouseEntered(MouseEvent me, IViewer viewer);

    boolean handleMouseExited(MouseEvent me, IViewer viewer);

    void handleRequest(Request request);

    boolean handleMouseDrag(MouseDragEvent me, IViewer viewer);

    boolean handleKeyDown(KeyEvent ke, IViewer viewer);

    boolean handleKeyUp(KeyEvent ke, IViewer viewer);

    boolean handleKeyTraversed(KeyEvent ke, IViewer viewer);

    /**
     * The cursor to show over the part at the point (contents coordinates); null for the
     * control's own.
     */
    Cursor getCurrentCursor(Point position, IPart part);

    /**
     * The id of the context to activate while this tool is active, or null.
     */
    String getContextId();

}
