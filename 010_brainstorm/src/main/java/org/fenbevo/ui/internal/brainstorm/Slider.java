package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A knob button that a value from 0 to 1 places along a horizontal slideway button.
 */
public class Slider {

    private final int id;

    private final Button button;

    private final Button slideway;

    private float value = 0f;

    public Slider(int id, Button button, Button slideway) {
        this.id = id;
        this.button = button;
        this.slideway = slideway;
    }

    public int getId() {
        return id;
    }

    public Button getButton() {
        return button;
    }

    public Button getSliderWay() {
        return slideway;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * The value of the slideway's point under p.x, from 0 at its left end to 1 at its right end.
     */
    public float calcValue(Point p) {
        Rectangle way = slideway.getBounds();
        if (p.x <= way.x)
            return 0f;
        if (p.x >= way.right())
            return 1f;
        return (float) (p.x - way.x) / way.width;
    }

    /**
     * Centres the knob on the value's point of the slideway, which the panel has laid out.
     */
    public void layout(Rectangle panelBounds) {
        Rectangle way = slideway.getBounds();
        Dimension size = button.getPreferredSize();
        button.setBounds(new Rectangle(way.x + (int) (way.width * value) - size.width / 2,
                way.y + way.height / 2 - size.height / 2, size.width, size.height));
    }

}
