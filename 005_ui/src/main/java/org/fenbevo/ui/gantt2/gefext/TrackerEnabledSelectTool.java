/*
 * A select tool that lets an edit part supply a tracker on mouse down. While a tracker is held,
 * mouse, key and cursor calls go to it first and reach SelectTool only when it declines. A
 * declined event deactivates and drops the tracker, and mouse up always ends it. Mouse enter, exit
 * and move also drive preselection and target feedback on parts with the "selectable role", and
 * double click sends those parts an "open" request.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Cursor;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.event.KeyEvent;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tool.SelectTool;

public class TrackerEnabledSelectTool extends SelectTool {

    /**
     * Tracker for the current gesture, or null; each assignment is paired with activate and each
     * clearing with deactivate.
     */
    private ITracker tracker = null;

    @Override
    protected boolean handleMouseDown(MouseEvent me) {
        // A tracker left from an earlier press is ended before the new press is handled.
        if (tracker != null) {
            tracker.deactivate();
            tracker = null;
        }
        // SelectTool handles the press first, so selection still happens when a tracker then takes
        // over; this result is returned only if no tracker claims the event.
        boolean ret = super.handleMouseDown(me);
        if (me.target instanceof IEditPart) {
            ITracker tracker = ((IEditPart) me.target)
                    .findTracker(me.cursorLocation);
            if (tracker != null) {
                this.tracker = tracker;
                this.tracker.setEditDomain(getDomain());
                this.tracker.activate();
                // The tracker receives the same press that created it; if it declines, it is
                // dropped at once.
                if (this.tracker.handleMouseDown(me, getTargetViewer())) {
                    return true;
                } else {
                    this.tracker.deactivate();
                    this.tracker = null;
                }
            }
        }
        return ret;
    }

    @Override
    protected boolean handleMouseDrag(MouseDragEvent me) {
        if (tracker != null) {
            if (tracker.handleMouseDrag(me, getTargetViewer())) {
                return true;
            } else {
                tracker.deactivate();
                tracker = null;
            }
        }
        return super.handleMouseDrag(me);
    }

    @Override
    public boolean handleMouseUp(MouseEvent me) {
        // Ends the tracker whether or not it handled the release; SelectTool sees the release only
        // if the tracker declined it.
        if (tracker != null) {
            boolean handledByTracker = tracker.handleMouseUp(me,
                    getTargetViewer());
            tracker.deactivate();
            tracker = null;
            if (handledByTracker) {
                return true;
            }
        }
        return super.handleMouseUp(me);
    }

    protected boolean handleMouseEntered(MouseEvent me) {
        if (tracker != null) {
            if (tracker.handleMouseEntered(me, getTargetViewer()))
                return true;
            else {
                tracker.deactivate();
                tracker = null;
            }
        }

        if (getTargetViewer() != null) {
            IPart part = me.target;
            // Entering a selectable part makes it the viewer's preselected part and shows
            // select-request feedback on it.
            if (part != null && part.hasRole("selectable role")) { //$NON-NLS-1$
                getTargetViewer().setPreselected(part);
                if (part instanceof IEditPart)
                    ((IEditPart) part)
                            .showTargetFeedback(getSelectionRequest(me));
            }
        }
        // Reports the enter as handled even when no part was preselected.
        return true;
    }

    /**
     * Builds a new request on each call, carrying the domain, viewer, target and cursor position,
     * for the feedback methods.
     */
    private Request getSelectionRequest(MouseEvent me) {
        return new Request("select").setDomain(getDomain()) //$NON-NLS-1$
                .setViewer(getTargetViewer()).setPrimaryTarget(me.target)
                .setParameter("position", me.cursorLocation); //$NON-NLS-1$
    }

    protected boolean handleMouseExited(MouseEvent me) {
        if (tracker != null) {
            if (tracker.handleMouseExited(me, getTargetViewer()))
                return true;
            else {
                tracker.deactivate();
                tracker = null;
            }
        }

        if (getTargetViewer() != null) {
            IPart part = getTargetViewer().getPreselectedPart();
            // Clears preselection only when leaving the preselected part itself, so exits from
            // other parts leave it in place.
            if (part != null && me.target == part) {
                getTargetViewer().setPreselected(null);
                if (part instanceof IEditPart)
                    ((IEditPart) part)
                            .hideTargetFeedback(getSelectionRequest(me));
            }
        }
        return true;
    }

    @Override
    protected boolean handleMouseMove(MouseEvent me) {
        if (getTargetViewer() != null) {
            IPart part = getTargetViewer().getPreselectedPart();
            // Moving inside the preselected part refreshes its feedback with the new cursor
            // position.
            if (part != null && me.target == part && part instanceof IEditPart)
                ((IEditPart) part).showTargetFeedback(getSelectionRequest(me));
        }
        return super.handleMouseMove(me);
    }

    @Override
    public Cursor getCurrentCursor(Point pos, IPart host) {
        if (tracker != null) {
            Cursor cursor = tracker.getCurrentCursor(pos, host);
            // A null cursor from the tracker falls back to the tool's own cursor.
            if (cursor != null)
                return cursor;
        }
        return super.getCurrentCursor(pos, host);
    }

    @Override
    protected boolean handleKeyDown(KeyEvent ke) {
        if (tracker != null) {
            if (tracker.handleKeyDown(ke, getTargetViewer())) {
                return true;
            } else {
                tracker.deactivate();
                tracker = null;
            }
        }
        return super.handleKeyDown(ke);
    }

    @Override
    protected boolean handleKeyUp(KeyEvent ke) {
        if (tracker != null) {
            if (tracker.handleKeyUp(ke, getTargetViewer())) {
                return true;
            } else {
                tracker.deactivate();
                tracker = null;
            }
        }
        return super.handleKeyUp(ke);
    }

    @Override
    protected boolean handleKeyTraversed(KeyEvent ke) {
        if (tracker != null) {
            if (tracker.handleKeyTraversed(ke, getTargetViewer())) {
                return true;
            } else {
                tracker.deactivate();
                tracker = null;
            }
        }
        return super.handleKeyTraversed(ke);
    }

    @Override
    protected boolean handleMouseDoubleClick(MouseEvent me) {
        IPart target = me.target;
        if (target != null && target.hasRole("selectable role")) { //$NON-NLS-1$
            Request openRequest = new Request("open") //$NON-NLS-1$
                    .setDomain(getDomain()).setViewer(getTargetViewer())
                    .setPrimaryTarget(target)
                    .setParameter("position", me.cursorLocation); //$NON-NLS-1$
            target.handleRequest(openRequest, "selectable role"); //$NON-NLS-1$
            // The double click is consumed only if a handler of the selectable role marks the open
            // request handled; otherwise SelectTool gets it.
            if (openRequest.isHandled())
                return true;
        }
        return super.handleMouseDoubleClick(me);
    }

}
