/*
 * Draws a translucent image panel that holds buttons and sliders and keeps itself near the
 * top-right corner of the nearest enclosing Viewport. Once added to a figure tree, it listens to
 * both of that viewport's range models, so each scroll or range change revalidates it. layout()
 * then places the panel and lays out every button and slider against the new bounds. A slider's
 * track and knob are also registered in the id-keyed button map, which findButton searches for
 * hit-testing.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.draw2d.graphics.AlphaGraphics;

public class ControlPanel extends SizeableImageFigure
        implements PropertyChangeListener {

    /**
     * Ids 0 to 5 equal the positions of the id strings in ControlPanelFactory's list, so the XML
     * id "timer" becomes 0 and "quit" becomes 5.
     */
    public static final int TIMER_ID = 0;

    public static final int IDEA_FACTORY_ID = 1;

    public static final int MODE_ID = 2;

    public static final int ZOOM_ID = 3;

    public static final int SLIDER_ID = 4;

    public static final int QUIT_ID = 5;

    public static final float MIN_SLIDER_VALUE = 0f;

    public static final float MAX_SLIDER_VALUE = 1f;

    /**
     * Scratch rectangle shared by every panel: getClientArea fills it and layout reads it at once.
     */
    private static final Rectangle VIEWPORT_AREA = new Rectangle();

    private Map<Integer, Button> buttons = null;

    private Map<Integer, Slider> sliders = null;

    private Viewport viewport;

    private int locationOffset = 0;

    public ControlPanel(Dimension prefSize) {
        if (prefSize != null)
            setPreferredSize(prefSize);
    }

    @Override
    protected void paintClientArea(Graphics graphics) {
        // Paints the image and children through a wrapper whose main alpha is this figure's
        // getAlpha value, and disposes the wrapper afterwards.
        Graphics g = createAlphaGraphics(graphics, getAlpha());
        super.paintClientArea(g);
        g.dispose();
    }

    private Graphics createAlphaGraphics(Graphics graphics, int alpha) {
        AlphaGraphics ag = new AlphaGraphics(graphics);
        ag.setMainAlpha(alpha);
        return ag;
    }

    @Override
    protected void layout() {
        super.layout();
        // The panel is placed first so the buttons and sliders below are laid out against its
        // updated bounds; with no viewport the bounds stay as they were.
        if (viewport != null) {
            layout(viewport.getClientArea(VIEWPORT_AREA));
        }
        Rectangle panelBounds = getBounds();
        if (buttons != null) {
            Button button;
            for (Iterator<Button> it = buttons.values().iterator(); it
                    .hasNext();) {
                button = it.next();
                // A button whose id is a slider key is skipped here and positioned by its Slider
                // in the loop below.
                if (!isSlider(button.getId()))
                    button.layout(panelBounds);
            }
        }
        if (sliders != null)
            for (Iterator<Slider> it = sliders.values().iterator(); it
                    .hasNext();)
                it.next().layout(panelBounds);
    }

    private void layout(Rectangle viewportBounds) {
        Dimension size = getPreferredSize();
        // The right edge sits 20 pixels left of the viewport's right edge and the top 20 pixels
        // below its top; e.g. a client area at (0,0) 800 wide with preferred size 120x300 gives
        // bounds (660,20,120,300).
        Point pos = viewportBounds.getTopRight();
        pos.x -= size.width + 20;
        pos.y += 20;
        setBounds(new Rectangle(pos, size));
    }

    private Viewport findViewport() {
        for (IFigure p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof Viewport) {
                return (Viewport) p;
            }
        }
        return null;
    }

    public void addNotify() {
        // Watching both range models lets scrolling reach propertyChange and revalidate the panel.
        viewport = findViewport();
        if (viewport != null) {
            viewport.getHorizontalRangeModel()
                    .addPropertyChangeListener(this);
            viewport.getVerticalRangeModel().addPropertyChangeListener(this);
        }
        super.addNotify();
    }

    public void removeNotify() {
        super.removeNotify();
        if (viewport != null) {
            viewport.getHorizontalRangeModel()
                    .removePropertyChangeListener(this);
            viewport.getVerticalRangeModel().removePropertyChangeListener(this);
        }
    }

    public void setLocationOffset(int locationOffset) {
        if (locationOffset == this.locationOffset)
            return;
        this.locationOffset = locationOffset;
        this.revalidate();
        repaint();
    }

    public int getLocationOffset() {
        return this.locationOffset;
    }

    /**
     * HashMap order is unspecified, so when buttons overlap, which one is returned is not fixed.
     */
    private Button doFindButton(Point p) {
        if (buttons != null) {
            for (Iterator<Button> it = buttons.values().iterator(); it
                    .hasNext();) {
                Button button = it.next();
                if (button.containsPoint(p))
                    return button;
            }
        }
        return null;
    }

    public void addButton(Button button) {
        if (buttons == null) {
            buttons = new HashMap<Integer, Button>();
        }
        // A later button with the same id replaces the earlier one in the map, though both stay
        // child figures.
        buttons.put(Integer.valueOf(button.getId()), button);
        add(button);
    }

    public void addSlider(Slider slider) {
        if (sliders == null)
            sliders = new HashMap<Integer, Slider>();
        sliders.put(slider.getId(), slider);
        // Track first, then knob; if both share an id, the knob is the one kept in the map.
        addButton(slider.getSliderWay());
        addButton(slider.getButton());
    }

    public Button getButton(int id) {
        return buttons == null ? null : buttons.get(Integer.valueOf(id));
    }

    public void propertyChange(PropertyChangeEvent evt) {
        this.revalidate();
    }

    public Collection<Button> getButtons() {
        return buttons.values();
    }

    public Slider getSlider(int id) {
        return sliders == null ? null : sliders.get(Integer.valueOf(id));
    }

    private boolean isSlider(int id) {
        if (sliders != null && id >= 0)
            if (sliders.containsKey(id))
                return true;
        return false;
    }

    public Button findButton(Point p) {
        return doFindButton(p);
    }

    public void setSliderValue(int id, Point p) {
        Slider slider = getSlider(id);
        if (slider != null) {
            Rectangle panelBounds = getBounds();
            // calcValue turns the point into a value, then the slider re-lays out against the
            // panel bounds; unknown ids are ignored.
            slider.setValue(slider.calcValue(p));
            slider.layout(panelBounds);
        }
    }

    public void setSliderValue(int id, float value) {
        Slider slider = getSlider(id);
        if (slider != null) {
            slider.setValue(value);
            slider.layout(getBounds());
        }
    }

    public float getSliderValue(int id) {
        Slider slider = getSlider(id);
        return slider == null ? 0f : slider.getValue();
    }

}
