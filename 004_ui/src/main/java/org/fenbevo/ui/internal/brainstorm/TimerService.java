/*
 * Runs a countdown panel from the viewer's display timer and sends mouse input on the panel either
 * to its buttons or to the figure's own move and resize handling. activate builds the TimerFigure,
 * which fills the button map and sets the time label; update then redraws the label and icons from
 * remaining, running, dida and the hovered button. The tick runnable schedules itself again one
 * second later for as long as running stays true, so stopping, finishing or deactivating ends the
 * chain. Each mouse handler returns true when it takes the event and false to pass it on.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.ui.brainstorm.Activator;
import org.fenbevo.ui.internal.layers.BaseLayer;

/**
 * The brainstorm timer: a panel in the menu layer, anchored to the viewport's bottom-right corner,
 * that counts a time down once a second and beeps at the end, and at every second while it ticks
 * (dida). Its buttons: the clock (timer settings), start/stop, reset, tick on/off and close. The
 * band under its top edge moves it and its edges resize it. The select tool hands it the mouse
 * events first; it takes those on its panel.
 */
public class TimerService extends GraphicalViewerService {

    /**
     * Icon images by name, each created once on first use and shared by every button that shows
     * that icon; deactivate disposes them all.
     */
    private final Map<String, Image> images = new HashMap<String, Image>();

    /**
     * Null while the service is inactive; update and isTimerVisible check for that before touching
     * it.
     */
    private TimerFigure timerFigure = null;

    private Label timeLabel;

    /**
     * Each of the five buttons, mapped to the base name of the icon it shows now; update swaps the
     * start/stop and tick entries and draws the hover variant. The keys are also the hit list for
     * findButton.
     */
    private final Map<SizeableImageFigure, String> buttons = new HashMap<SizeableImageFigure, String>();

    private SizeableImageFigure clockButton;

    private SizeableImageFigure startStopButton;

    private SizeableImageFigure resetButton;

    private SizeableImageFigure didaButton;

    private SizeableImageFigure closeButton;

    /**
     * The button under the cursor, or null; handleMouseMove changes it and update draws it with
     * its hover icon.
     */
    private SizeableImageFigure hovered = null;

    /**
     * Set by a mouse-down on the panel away from every button, and cleared on the next mouse-up;
     * drags go to the figure only in between.
     */
    private boolean dragging = false;

    /**
     * Seconds of the last start; reset returns to it, and the settings dialog fills its spinners
     * from it.
     */
    private int duration = 0;

    /**
     * Seconds left; stays at 0 after the end, so start/stop cannot run the timer again until
     * reset.
     */
    private int remaining = 0;

    private boolean running = false;

    private boolean dida = false;

    private final Runnable tick = new Runnable() {
        public void run() {
            // A tick still pending after a stop or a deactivate finds running false or the service
            // inactive, and ends the chain without changing the count.
            if (!running || !isActive())
                return;
            remaining--;
            // Counting down from 3 gives 2 and then 1, each scheduling another tick, then 0, which
            // stops the timer and beeps once; clamping keeps the label from showing a negative
            // time.
            if (remaining <= 0) {
                remaining = 0;
                running = false;
                getViewer().getControl().getDisplay().beep();
            } else {
                // With ticking on, every second before the last one also beeps; the timer is armed
                // again only in this branch.
                if (dida)
                    getViewer().getControl().getDisplay().beep();
                getViewer().getControl().getDisplay().timerExec(1000, this);
            }
            update();
        }
    };

    public TimerService(IGraphicalViewer viewer) {
        super(viewer);
    }

    @Override
    protected void activate() {
        // The menu layer is created if it is missing, so the panel always has a layer to sit in.
        Layer layer = getViewer().getLayer(BrainstormViewer.LAYER_MENU);
        if (layer == null) {
            getViewer().getLayerManager().insertLayer(BrainstormViewer.LAYER_MENU,
                    new BaseLayer(), null, false);
            layer = getViewer().getLayer(BrainstormViewer.LAYER_MENU);
        }
        // The figure's constructor assigns the label and the button fields, so it must run before
        // update; the panel stays hidden until start or setTimerVisible shows it.
        timerFigure = new TimerFigure();
        timerFigure.setVisible(false);
        layer.add(timerFigure);
        update();
    }

    @Override
    protected void deactivate() {
        // Clearing running makes any pending tick return; the figure is detached before the images
        // it shows are disposed.
        running = false;
        if (timerFigure != null && timerFigure.getParent() != null)
            timerFigure.getParent().remove(timerFigure);
        timerFigure = null;
        buttons.clear();
        for (Image image : images.values())
            image.dispose();
        images.clear();
    }

    /**
     * Shows the timer and counts the seconds down from the start.
     */
    public void start(int seconds, boolean dida) {
        // Called by the settings dialog's Start, and duration is kept for reset; with 0 or fewer
        // seconds the panel is shown, but setRunning refuses to run it.
        this.duration = seconds;
        this.remaining = seconds;
        this.dida = dida;
        setTimerVisible(true);
        setRunning(true);
    }

    private void setRunning(boolean running) {
        // A repeated state is ignored, and so is a start with nothing left; a real start arms the
        // first tick one second out, while a stop only clears the flag and lets the pending tick
        // lapse.
        if (running == this.running || (running && remaining <= 0))
            return;
        this.running = running;
        if (running)
            getViewer().getControl().getDisplay().timerExec(1000, tick);
        update();
    }

    private void reset() {
        // Restores the last started time without scheduling a tick; start/stop then counts down
        // from the full time.
        running = false;
        remaining = duration;
        update();
    }

    public int getDuration() {
        return duration;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDida() {
        return dida;
    }

    public boolean isTimerVisible() {
        return timerFigure != null && timerFigure.isVisible();
    }

    public void setTimerVisible(boolean visible) {
        if (timerFigure != null)
            timerFigure.setVisible(visible);
    }

    private void update() {
        if (timerFigure == null)
            return;
        // Example: remaining 3725 shows 01:02:05, since 3725 / 3600 = 1, 3725 / 60 = 62 and 62 %
        // 60 = 2, and 3725 % 60 = 5; hours are not wrapped at 24.
        timeLabel.setText(String.format("%02d:%02d:%02d", remaining / 3600, //$NON-NLS-1$
                remaining / 60 % 60, remaining % 60));
        // The start/stop and tick entries are rewritten first so the loop below draws the current
        // state, using the hover variant for the hovered button.
        buttons.put(startStopButton, running ? Activator.STOP : Activator.START);
        buttons.put(didaButton, dida ? Activator.DIDA_RING : Activator.DIDA_MUTER);
        for (Map.Entry<SizeableImageFigure, String> button : buttons.entrySet()) {
            String icon = button.getKey() == hovered ? Activator.toHover(button.getValue())
                    : button.getValue();
            button.getKey().setImage(getImage(icon));
        }
    }

    private Image getImage(String name) {
        // Cached per name, so repeated updates reuse one Image instead of creating a new one each
        // time.
        Image image = images.get(name);
        if (image == null) {
            image = Activator.getImageDescriptor(name).createImage();
            images.put(name, image);
        }
        return image;
    }

    private Point scaled(MouseEvent me) {
        // Cursor positions are scaled by the zoom before any hit test against the figures.
        return getViewer().getZoomManager().getScaled(me.cursorLocation);
    }

    private boolean isOnTimer(Point p) {
        // A hidden panel takes no events.
        return isTimerVisible() && timerFigure.containsPoint(p);
    }

    private SizeableImageFigure findButton(Point p) {
        // Returns the first button whose bounds contain the point, or null anywhere else on the
        // panel.
        for (SizeableImageFigure button : buttons.keySet()) {
            if (button.containsPoint(p))
                return button;
        }
        return null;
    }

    public boolean handleMouseEntered(MouseEvent me) {
        return isOnTimer(scaled(me));
    }

    public boolean handleMouseMove(MouseEvent me) {
        Point p = scaled(me);
        SizeableImageFigure button = isOnTimer(p) ? findButton(p) : null;
        // Icons and the tooltip are refreshed only when the hovered button changes, not on every
        // move.
        if (button != hovered) {
            hovered = button;
            update();
            getViewer().updateToolTip();
        }
        if (!isOnTimer(p)) {
            // Off the panel the control's cursor is reset to its default and the event is passed
            // on.
            getViewer().getControl().setCursor(null);
            return false;
        }
        // On the panel the cursor is whatever the figure returns for that point.
        getViewer().getControl().setCursor((Cursor) timerFigure.doHandleMouseMove(p));
        return true;
    }

    public boolean handleMouseDown(MouseEvent me) {
        Point p = scaled(me);
        if (!isOnTimer(p))
            return false;
        SizeableImageFigure button = findButton(p);
        // A press on a button acts at once and starts no drag; the clock opens the settings
        // dialog, whose Start calls start.
        if (button == clockButton) {
            new TimerSettingsDialog(getViewer(), getViewer().getControl().getShell()).open();
        } else if (button == startStopButton) {
            setRunning(!running);
        } else if (button == resetButton) {
            reset();
        } else if (button == didaButton) {
            dida = !dida;
            update();
        } else if (button == closeButton) {
            setTimerVisible(false);
        } else {
            // Anywhere else on the panel the figure begins its move or resize, and the following
            // drags are sent to it.
            timerFigure.doHandleMouseDown(p);
            dragging = true;
        }
        return true;
    }

    public boolean handleMouseDrag(MouseDragEvent me) {
        if (!dragging)
            return false;
        timerFigure.doHandleMouseDrag(scaled(me));
        return true;
    }

    public boolean handleMouseUp(MouseEvent me) {
        // Ends the drag begun in handleMouseDown; without a drag, a release on the panel is still
        // taken so that it is not passed on.
        if (dragging) {
            dragging = false;
            timerFigure.doHandleMouseUp(scaled(me));
            return true;
        }
        return isOnTimer(scaled(me));
    }

    public boolean handleMouseDoubleClick(MouseEvent me) {
        if (!isOnTimer(scaled(me)))
            return false;
        // Consumed as well as claimed when it lands on the panel.
        me.consume();
        return true;
    }

    /**
     * The tooltip of the button at the point, which is scaled by the zoom.
     */
    public IFigure getToolTip(Point scaled) {
        SizeableImageFigure button = isOnTimer(scaled) ? findButton(scaled) : null;
        return button == null ? null : button.getToolTip();
    }

    private class TimerFigure extends FeatureBaseFigure {

        TimerFigure() {
            // A vertical stack, with 6 pixels between items: the 10-pixel band, the header row
            // with the clock and the time, then the row of start/stop, reset, tick and close.
            setOpaque(true);
            setBackgroundColor(ColorConstants.white);
            setBorder(new LineBorder(ColorConstants.lightGray, 1));
            ToolbarLayout layout = new ToolbarLayout(false);
            layout.setSpacing(6);
            setLayoutManager(layout);
            setPreferredSize(new Dimension(200, 150));
            Figure band = new Figure();
            band.setPreferredSize(new Dimension(200, 10));
            add(band);
            Figure header = createRow();
            clockButton = createButton(header, Activator.CLOCK,
                    BrainstormMessages.clockFigure_toolTip);
            // The label is not in the button map, so it takes no clicks and changes only through
            // update's setText.
            timeLabel = new Label();
            timeLabel.setFont(JFaceResources.getHeaderFont());
            header.add(timeLabel);
            Figure row = createRow();
            startStopButton = createButton(row, Activator.START,
                    BrainstormMessages.startStopFigure_toolTip);
            resetButton = createButton(row, Activator.RESET,
                    BrainstormMessages.resetFigure_toolTip);
            didaButton = createButton(row, Activator.DIDA_MUTER,
                    BrainstormMessages.didaSwitchFigure_toolTip);
            closeButton = createButton(row, Activator.CLOSE,
                    BrainstormMessages.closeFigure_toolTip);
        }

        private Figure createRow() {
            // Each row lays out its children horizontally and is appended to the panel below the
            // rows added before it.
            Figure row = new Figure();
            ToolbarLayout layout = new ToolbarLayout(true);
            layout.setSpacing(6);
            row.setLayoutManager(layout);
            add(row);
            return row;
        }

        private SizeableImageFigure createButton(IFigure parent, String icon, String tooltip) {
            // Registers the button with its starting icon so update and findButton can see it; the
            // first update replaces the start/stop and tick icons.
            SizeableImageFigure button = new SizeableImageFigure(getImage(icon));
            button.setPreferredSize(new Dimension(30, 30));
            button.setStretched(true);
            button.setToolTip(new Label(tooltip));
            parent.add(button);
            buttons.put(button, icon);
            return button;
        }

    }

}
