/*
 * Positions a draggable knob along a horizontal track and converts pointer positions on that track
 * into a 0 to 1 value. `calcValue` maps an x coordinate to that range. `setValue` stores a value,
 * and `layout` places the knob so its hot spot sits at that fraction along the track, at the
 * track's vertical middle.
 */
package org.fenbevo.ui.internal.presentation;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class Slider {

    /**
     * Scratch rectangle shared by every instance and refilled on each `layout` call.
     */
    private static final org.eclipse.draw2d.geometry.Rectangle RECT = new org.eclipse.draw2d.geometry.Rectangle();

    private int id;

    private Button slideway;

    private Button button;

    /**
     * Point inside the knob that is lined up with the track position; by default it is the centre
     * of the knob's preferred size, for example (8, 8) for a 16×16 knob.
     */
    private Point hotSpot;

    private float value = 0f;

    public Slider(int id, Button button, Button slideway) {
        this(id, button, slideway, null);
    }

    public Slider(int id, Button button, Button slideway, Point hotSpot) {
        this.id = id;
        this.slideway = slideway;
        this.button = button;

        if (hotSpot != null) {
            this.hotSpot = new Point(hotSpot);
        } else {
            Dimension size = button.getPreferredSize();
            this.hotSpot = new Point(size.width / 2, size.height / 2);
        }
    }

    public int getId() {
        return id;
    }

    public Button getButton() {
        return button;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public Button getSliderWay() {
        return slideway;
    }

    /**
     * Clamps to the track ends and otherwise gives the fraction of the track width. For a track at
     * x=100 with width 200, x=150 gives 50/200 = 0.25. A zero-width track always hits one of the
     * two clamps, so there is no division by zero.
     */
    public float calcValue(Point pos) {
        if (pos.x <= slideway.getBounds().x) {
            return 0f;
        } else if (pos.x >= slideway.getBounds().right()) {
            return 1f;
        }
        return (float) Math.abs(pos.x - slideway.getBounds().x)
                / Math.abs(slideway.getBounds().width);
    }

    public void layout(org.eclipse.draw2d.geometry.Rectangle parentBounds) {
        RECT.setSize(button.getPreferredSize());
        RECT.setLocation(slideway.getBounds().x, slideway.getBounds().y);
        // With the track at (100, 40, 200, 10), value 0.5 and hot spot (8, 8), the knob ends up at
        // (100+100-8, 40+5-8) = (192, 37).
        RECT.translate((int) (slideway.getBounds().width * value),
                slideway.getBounds().height / 2);
        RECT.translate(-hotSpot.x, -hotSpot.y);
        button.setBounds(RECT);
    }

}
