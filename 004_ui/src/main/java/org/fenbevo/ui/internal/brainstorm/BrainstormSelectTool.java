/*
 * Routes pointer events and tooltip lookups to the brainstorm viewer's TimerService and
 * BrainstormMenuService before the mind map select tool handles them. Each handler fetches the
 * services from the target viewer on each call, skips any service that is absent, and stops at the
 * first one that returns true. The timer service is always asked before the menu service, so its
 * figures win where the two overlap. Events that neither service claims fall through to the
 * superclass.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.internal.tools.MindMapSelectTool;

public class BrainstormSelectTool extends MindMapSelectTool {

    @Override
    protected boolean handleMouseEntered(MouseEvent event) {
        TimerService timerService = (TimerService) getTargetViewer().getService(
                TimerService.class);
        if (timerService != null) {
            // Only the timer service is offered mouse-enter events.
            if (timerService.handleMouseEntered(event))
                return true;
        }
        return super.handleMouseEntered(event);
    }

    @Override
    protected boolean handleMouseMove(MouseEvent me) {
        TimerService timerService = (TimerService) getTargetViewer().getService(
                TimerService.class);
        if (timerService != null) {
            if (timerService.handleMouseMove(me))
                return true;
        }
        BrainstormMenuService menuService = (BrainstormMenuService) getTargetViewer()
                .getService(BrainstormMenuService.class);
        if (menuService != null) {
            // The menu service's move handler always returns true, so when the menu is installed,
            // moves never reach super.
            if (menuService.handleMouseMove(me)) {
                return true;
            }
        }
        return super.handleMouseMove(me);
    }

    @Override
    public boolean handleMouseDown(MouseEvent me) {
        // Only events with leftOrRight set reach the timer and menu services. Others go straight
        // to super.
        if (me.leftOrRight) {
            TimerService timerService = (TimerService) getTargetViewer()
                    .getService(TimerService.class);
            if (timerService != null) {
                if (timerService.handleMouseDown(me))
                    return true;
            }
            BrainstormMenuService menuService = (BrainstormMenuService) getTargetViewer()
                    .getService(BrainstormMenuService.class);
            if (menuService != null) {
                if (menuService.handleMouseDown(me)) {
                    return true;
                }
            }
        }
        return super.handleMouseDown(me);
    }

    @Override
    public boolean handleMouseUp(MouseEvent me) {
        // Mouse-up goes to the timer service when leftOrRight is set. Otherwise it goes to the
        // context menu service, which can claim it.
        if (me.leftOrRight) {
            TimerService timerService = (TimerService) getTargetViewer()
                    .getService(TimerService.class);
            if (timerService != null) {
                if (timerService.handleMouseUp(me))
                    return true;
            }
        } else {
            ContextMenuService contextMenuService = (ContextMenuService) getTargetViewer()
                    .getService(ContextMenuService.class);
            if (contextMenuService != null
                    && contextMenuService.handleMouseUp(me))
                return true;
        }
        return super.handleMouseUp(me);
    }

    @Override
    protected boolean handleMouseDrag(MouseDragEvent me) {
        TimerService timerService = (TimerService) getTargetViewer().getService(
                TimerService.class);
        if (timerService != null) {
            // Only the timer service is offered drag events.
            if (timerService.handleMouseDrag(me))
                return true;
        }
        return super.handleMouseDrag(me);
    }

    @Override
    protected boolean handleMouseDoubleClick(MouseEvent me) {
        TimerService timerService = (TimerService) getTargetViewer().getService(
                TimerService.class);
        if (timerService != null) {
            if (timerService.handleMouseDoubleClick(me))
                return true;
        }
        BrainstormMenuService menuService = (BrainstormMenuService) getTargetViewer()
                .getService(BrainstormMenuService.class);
        if (menuService != null) {
            // The menu service claims double-clicks anywhere within the menu's bounds.
            if (menuService.handleMouseDoubleClick(me)) {
                return true;
            }
        }
        return super.handleMouseDoubleClick(me);
    }

    public IFigure getToolTip(IPart part, Point location) {
        // The location is scaled once here for the services; super receives the original point
        // and scales it itself.
        Point locationZoomed = getTargetViewer().getZoomManager().getScaled(
                location);
        TimerService timerService = (TimerService) getTargetViewer().getService(
                TimerService.class);
        if (timerService != null) {
            // The timer tooltip takes priority. A null result means the point is not over a timer
            // figure.
            IFigure timerToolTip = timerService.getToolTip(locationZoomed);
            if (timerToolTip != null)
                return timerToolTip;
        }
        BrainstormMenuService menuService = (BrainstormMenuService) getTargetViewer()
                .getService(BrainstormMenuService.class);
        if (menuService != null) {
            IFigure menuToolTip = menuService.getToolTip(locationZoomed);
            if (menuToolTip != null)
                return menuToolTip;
        }
        return super.getToolTip(part, location);
    }

}
