/*
 * Declares a tracker's life cycle (activate, deactivate, isActivated), the edit domain it works
 * in, and the cursor to show at a point over a host part. It also declares one handler for each
 * mouse and key event; each handler gets the event and the viewer it came from.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.event.KeyEvent;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;

/**
 * Takes over one gesture that starts on a part. A handler that returns false gives the gesture
 * back to the tool.
 */
public interface ITracker {

    void activate();

    void deactivate();

    boolean isActivated();

    EditDomain getEditDomain();

    void setEditDomain(EditDomain domain);

    Cursor getCurrentCursor(Point pos, IPart host);

    boolean handleMouseDown(MouseEvent me, IViewer viewer);

    boolean handleMouseDrag(MouseDragEvent me, IViewer viewer);

    boolean handleMouseUp(MouseEvent me, IViewer viewer);

    boolean handleMouseEntered(MouseEvent me, IViewer viewer);

    boolean handleMouseExited(MouseEvent me, IViewer viewer);

    boolean handleKeyDown(KeyEvent ke, IViewer viewer);

    boolean handleKeyTraversed(KeyEvent ke, IViewer viewer);

    boolean handleKeyUp(KeyEvent ke, IViewer viewer);

}
