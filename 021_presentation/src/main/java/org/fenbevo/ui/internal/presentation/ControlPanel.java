/*
 * Keeps the control panel pinned near the top right of the visible area as the view scrolls, and
 * lays out its buttons and sliders inside it. addNotify finds the enclosing Viewport and listens
 * for changes of its view location. Each change revalidates, and layout then sets the panel's
 * bounds and places each button and slider relative to them.
 */
package org.fenbevo.ui.internal.presentation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.fenbevo.gef.draw2d.SizeableImageFigure;

/**
 * The presentation's control panel: an image 20 pixels off the top right corner of the visible
 * area, with its buttons and sliders by id. A slider's slideway and knob are buttons too.
 */
public class ControlPanel extends SizeableImageFigure implements
        PropertyChangeListener {

    private Map<Integer, Button> buttons = new HashMap<Integer, Button>();

    private Map<Integer, Slider> sliders = new HashMap<Integer, Slider>();

    private Viewport viewport;

    public ControlPanel(Image image) {
        super(image);
    }

    @Override
    protected void layout() {
        if (viewport != null) {
            Rectangle area = viewport.getClientArea();
            Dimension size = getPreferredSize();
            // The right edge sits 20 px in from the client area's right edge: an area from x 0 to
            // 1000 with a 220-wide panel gives x 760, and y is 20 below the area's top.
            setBounds(new Rectangle(area.right() - size.width - 20,
                    area.y + 20, size.width, size.height));
        }
        // The slideways first, as the sliders place their knobs on them.
        for (Button button : buttons.values())
            button.layout(getBounds());
        for (Slider slider : sliders.values())
            slider.layout(getBounds());
    }

    /**
     * Follows the scrolling of the viewport that shows the panel.
     */
    public void addNotify() {
        super.addNotify();
        // Climbs from the parent and stops at the first Viewport; with none, layout leaves the
        // panel's bounds as they are.
        for (IFigure f = getParent(); f != null && viewport == null; f = f
                .getParent()) {
            if (f instanceof Viewport)
                viewport = (Viewport) f;
        }
        if (viewport != null)
            viewport.addPropertyChangeListener(Viewport.PROPERTY_VIEW_LOCATION,
                    this);
    }

    public void removeNotify() {
        if (viewport != null)
            viewport.removePropertyChangeListener(
                    Viewport.PROPERTY_VIEW_LOCATION, this);
        // Cleared so that a later addNotify searches again under the new parent.
        viewport = null;
        super.removeNotify();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only the view location is listened for; revalidate queues a layout that pins the panel
        // to the moved client area again.
        revalidate();
    }

    public void addButton(Button button) {
        buttons.put(Integer.valueOf(button.getId()), button);
        add(button);
    }

    public void addSlider(Slider slider) {
        sliders.put(Integer.valueOf(slider.getId()), slider);
        // The slideway and the knob go in as buttons so findButton can hit them and layout places
        // the slideway; the knob has no place, so its own layout does nothing and the slider
        // positions it.
        addButton(slider.getSliderWay());
        addButton(slider.getButton());
    }

    public Button getButton(int id) {
        return buttons.get(Integer.valueOf(id));
    }

    public Slider getSlider(int id) {
        return sliders.get(Integer.valueOf(id));
    }

    public Button findButton(Point p) {
        for (Button button : buttons.values()) {
            // HashMap order is not fixed, so where buttons overlap, such as a knob on its
            // slideway, either one may be returned.
            if (button.containsPoint(p))
                return button;
        }
        return null;
    }

    public void setSliderValue(int id, Point p) {
        // The id must name a slider added with addSlider; the slider turns the point into a value.
        setSliderValue(id, getSlider(id).calcValue(p));
    }

    public void setSliderValue(int id, float value) {
        getSlider(id).setValue(value);
        // Lays out just this slider again so its knob moves to the new value at once.
        getSlider(id).layout(getBounds());
    }

    public float getSliderValue(int id) {
        return getSlider(id).getValue();
    }

}
