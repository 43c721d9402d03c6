/*
 * Provides a mind-map viewer for presentation mode. It builds its own FigureCanvas from the
 * inherited lightweight system and viewport, and on Windows it adds horizontal mouse-wheel
 * scrolling. Selection is limited to topic and icon-tip parts, and the viewer can scroll so that a
 * given point sits in the middle of the visible area.
 */
package org.fenbevo.ui.internal.presentation;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.gef.ISelectionSupport;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.internal.mindmap.MindMapViewer;
import org.fenbevo.ui.mindmap.IIconTipPart;
import org.fenbevo.ui.mindmap.ITopicPart;

public class PresentationViewer extends MindMapViewer {

    public static final Object LAYER_MENU = "menu layer"; //$NON-NLS-1$

    /**
     * Selection support in which only ITopicParts and IIconTipParts count as selectable;
     * isSelectable rejects every other part type.
     */
    protected class PresentationSelectionSupport extends
            MindMapSelectionSupport {
        protected PresentationSelectionSupport() {
            super();
        }

        public boolean isSelectable(IPart p) {
            return p instanceof ITopicPart || p instanceof IIconTipPart;
        }
    }

    /**
     * The canvas gets the viewer's own lightweight system and then the same viewport the viewer
     * scrolls, so scrollTo and center act on what this canvas shows.
     */
    protected Control internalCreateControl(Composite parent, int style) {
        FigureCanvas canvas = new FigureCanvas(parent, style,
                getLightweightSystem());
        canvas.setViewport(getViewport());
        addHorizontalScrollSupport(canvas);
        return canvas;
    }

    private void addHorizontalScrollSupport(final FigureCanvas canvas) {
        // The handler is registered only on Windows; on other platforms this code adds no handler
        // for horizontal wheel events.
        if (Util.isWindows()) {
            canvas.addListener(SWT.MouseHorizontalWheel, new Listener() {
                public void handleEvent(Event event) {
                    // The event can still arrive after the canvas is disposed, and returning early
                    // avoids touching its viewport.
                    if (canvas.isDisposed())
                        return;
                    int offset = event.count;
                    // The tick count is scaled by its own square root and its sign is flipped, so
                    // bigger bursts scroll faster: count 4 gives -(2*4) = -8 pixels, and count -9
                    // gives -(3*-9) = 27 pixels.
                    offset = -(int) (Math.sqrt(Math.abs(offset)) * offset);

                    Point viewLocation = canvas.getViewport().getViewLocation();
                    canvas.getViewport().setHorizontalLocation(
                            viewLocation.x + offset);
                }

            });
        }
    }

    protected ISelectionSupport createSelectionSupport() {
        return new PresentationSelectionSupport();
    }

    /**
     * Scrolls so that (x, y) lands in the middle of the client area: with an 800x600 area,
     * center(1000, 500) calls scrollTo(600, 200).
     */
    public void center(int x, int y) {
        Rectangle clientArea = getViewport().getClientArea();
        scrollTo(x - (clientArea.width / 2), y - (clientArea.height / 2));
    }

    public void setInput(Object input) {
        super.setInput(input);

    }

    @Override
    protected void handleDispose(DisposeEvent e) {
        super.handleDispose(e);
    }

}
