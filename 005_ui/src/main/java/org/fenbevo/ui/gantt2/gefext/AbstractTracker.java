/*
 * Base tracker that holds the activation flag and the edit domain, and answers every input event
 * with true by default. The exceptions are Escape on key down and escape traversal, which answer
 * false; the traversal event is also consumed. Subclasses override only the handlers they need.
 * getCurrentCursor returns null unless overridden.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.event.KeyEvent;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.viewers.SWTUtils;

public abstract class AbstractTracker implements ITracker {

    /*
     * @see gef.ITracker#activate()
     */
    public void activate() {
        activated = true;
    }

    /*
     * @see gef.ITracker#deactivate()
     */
    public void deactivate() {
        activated = false;
    }

    /**
     * Set by activate and cleared by deactivate; subclasses that override either method should
     * call super to keep this flag accurate.
     */
    private boolean activated = false;

    /*
     * @see gef.ITracker#isActivated()
     */
    public boolean isActivated() {
        return activated;
    }

    /**
     * Set through setEditDomain. Drag trackers read its command stack on mouse up, so it must be
     * set before events arrive.
     */
    private EditDomain editDomain = null;

    /*
     * @see gef.ITracker#getEditDomain()
     */
    public EditDomain getEditDomain() {
        return editDomain;
    }

    /*
     * @see gef.ITracker#setEditDomain(gef.EditDomain)
     */
    public void setEditDomain(EditDomain domain) {
        editDomain = domain;
    }

    /*
     * @see gef.ITracker#getCurrentCursor(org.eclipse.draw2d.geometry.Point,
     * gef.IPart)
     */
    public Cursor getCurrentCursor(Point pos, IPart host) {
        return null;
    }

    /*
     * @see gef.ITracker#handleMouseDown(gef.event.MouseEvent, gef.IViewer)
     */
    public boolean handleMouseDown(MouseEvent me, IViewer viewer) {
        return true;
    }

    /*
     * @see gef.ITracker#handleMouseDrag(gef.event.MouseDragEvent,
     * gef.IViewer)
     */
    public boolean handleMouseDrag(MouseDragEvent me, IViewer viewer) {
        return true;
    }

    /*
     * @see gef.ITracker#handleMouseUp(gef.event.MouseEvent, gef.IViewer)
     */
    public boolean handleMouseUp(MouseEvent me, IViewer viewer) {
        return true;
    }

    /*
     * @see gef.ITracker#handleMouseEntered(gef.event.MouseEvent, gef.IViewer)
     */
    public boolean handleMouseEntered(MouseEvent me, IViewer viewer) {
        return true;
    }

    /*
     * @see gef.ITracker#handleMouseExited(gef.event.MouseEvent, gef.IViewer)
     */
    public boolean handleMouseExited(MouseEvent me, IViewer viewer) {
        return true;
    }

    /*
     * @see gef.ITracker#handleKeyDown(gef.event.KeyEvent, gef.IViewer)
     */
    public boolean handleKeyDown(KeyEvent ke, IViewer viewer) {
        // Escape, as matched by SWTUtils.matchKey against the event's state and key code, answers
        // false; every other key answers true.
        if (SWTUtils.matchKey(ke.getState(), ke.keyCode, 0, SWT.ESC)) {
            return false;
        }
        return true;
    }

    /*
     * @see gef.ITracker#handleKeyTraversed(gef.event.KeyEvent, gef.IViewer)
     */
    public boolean handleKeyTraversed(KeyEvent ke, IViewer viewer) {
        // The escape bit is tested with a mask, so it is found even when other traversal bits are
        // set. The event is consumed before answering false.
        if ((ke.traverse & SWT.TRAVERSE_ESCAPE) != 0) {
            ke.consume();
            return false;
        }
        return true;
    }

    /*
     * @see gef.ITracker#handleKeyUp(gef.event.KeyEvent, gef.IViewer)
     */
    public boolean handleKeyUp(KeyEvent ke, IViewer viewer) {
        return true;
    }

}
