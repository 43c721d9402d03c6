/*
 * Shows a tooltip figure in a separate always-on-top tool shell below a source figure of the
 * viewer, and keeps it in place as the source moves or the viewport scrolls. show sets the source,
 * tracking it with a figure listener, installs the tooltip as contents and queues a bounds reset
 * that then opens the shell. Move and scroll events queue only a reposition, and only while the
 * shell is showing. One flag allows at most one queued reset, and hide(source) clears it so a
 * pending show for that source is dropped.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PopUpHelper;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.gef.IGraphicalViewer;

public class PopupTaskInfoHelper extends PopUpHelper implements
        FigureListener, PropertyChangeListener {

    private IGraphicalViewer viewer;

    private IFigure currentSource;

    public PopupTaskInfoHelper(IGraphicalViewer viewer) {
        super(viewer.getControl(), SWT.ON_TOP | SWT.TOOL);
        this.viewer = viewer;
    }

    @Override
    protected void hookShellListeners() {
        // Any mouse motion over the popup shell hides it.
        getShell().addListener(SWT.MouseMove, new Listener() {
            public void handleEvent(Event event) {
                hide();
            }
        });

        getShell().setForeground(ColorConstants.tooltipForeground);
        getShell().setBackground(ColorConstants.tooltipBackground);

        // Scrolling the viewer's viewport repositions the popup through propertyChange; without a
        // viewport no listener is added.
        Viewport viewport = viewer.getCanvas().getViewport();
        if (viewport == null)
            return;

        viewport.addPropertyChangeListener("viewLocation", this); //$NON-NLS-1$
    }

    public void show(IFigure source, IFigure tooltip) {
        setSource(source);

        getLightweightSystem().setContents(tooltip);

        scheduleResetBounds(true);
    }

    private void setSource(IFigure source) {
        // The figure listener moves from the old source to the new one, so only the current
        // source's moves are followed.
        if (source == this.currentSource)
            return;

        if (this.currentSource != null) {
            this.currentSource.removeFigureListener(this);
        }
        this.currentSource = source;
        if (this.currentSource != null) {
            this.currentSource.addFigureListener(this);
        }
    }

    /**
     * Puts the shell 2 pixels below the source's bottom-left, in display coordinates. If it would
     * pass the bottom of the canvas client area, it goes 5 pixels above the source's top instead.
     * Then x is shifted to keep the shell inside the client area. With a client area at x 0, width
     * 400, a shell 150 wide and a source at x 300, maxX is 250, so the shell moves 50 pixels left.
     */
    private Point calculateShellLocation(IFigure source,
            Dimension shellSize) {
        Rectangle sourceBounds = source.getBounds();
        Point controlLocation = sourceBounds.getBottomLeft();
        source.translateToAbsolute(controlLocation);

        Point sourceLocation = controlLocation;
        Point shellLocation = new Point(viewer.getControl().toDisplay(
                sourceLocation.x, sourceLocation.y)).translate(0, 2);

        org.eclipse.swt.graphics.Rectangle controlExtent = viewer
                .getCanvas().getClientArea();
        if (controlLocation.y + shellSize.height > controlExtent.y
                + controlExtent.height) {
            controlLocation = sourceBounds.getTopLeft();
            sourceLocation = viewer.computeToControl(controlLocation, true);
            shellLocation = viewer.computeToDisplay(controlLocation, true)
                    .translate(0, -shellSize.height - 5);
        }
        if (sourceLocation.x < controlExtent.x) {
            shellLocation.x -= sourceLocation.x - controlExtent.x;
        } else {
            int maxX = controlExtent.x + controlExtent.width - shellSize.width;
            if (sourceLocation.x > maxX) {
                shellLocation.x -= sourceLocation.x - maxX;
            }
        }

        return shellLocation;
    }

    /**
     * The tooltip's preferred size grown by the shell trim, so the contents fit inside the shell's
     * frame.
     */
    private Dimension calculateShellSize() {
        return getLightweightSystem().getRootFigure().getPreferredSize()
                .getExpanded(getShellTrimSize());
    }

    public void hide(IFigure source) {
        if (source == this.currentSource) {
            hide();
            // Clearing the flag makes an already queued run return without showing or moving the
            // shell.
            resetBoundsScheduled = false;
        }
    }

    public void figureMoved(IFigure source) {
        if (isShowing())
            scheduleResetBounds(false);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (isShowing())
            scheduleResetBounds(false);
    }

    private boolean resetBoundsScheduled = false;

    private void scheduleResetBounds(final boolean toShow) {
        if (resetBoundsScheduled)
            return;

        resetBoundsScheduled = true;
        // Runs later on the UI thread; Display.getCurrent() is null off that thread, so scheduling
        // must happen on it.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                if (!resetBoundsScheduled)
                    return;

                if (toShow) {
                    resetShellBounds();
                    show();
                } else {
                    if (isShowing())
                        resetShellBounds();
                }
                resetBoundsScheduled = false;
            }
        });
    }

    private void resetShellBounds() {
        Dimension shellSize = calculateShellSize();
        Point shellLocation = calculateShellLocation(this.currentSource,
                shellSize);
        setShellBounds(shellLocation.x, shellLocation.y, shellSize.width,
                shellSize.height);
    }

    public IFigure getCurrentSource() {
        return currentSource;
    }

}
