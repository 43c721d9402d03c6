package org.fenbevo.ui.internal.presentation;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.fenbevo.gef.draw2d.SizeableImageFigure;

/**
 * An image button of the presentation's control panel, at its image's size and at its place
 * in the panel.
 */
public class Button extends SizeableImageFigure {

    private final int id;

    private final Point place;

    public Button(int id, Image image, Point place, String tooltip) {
        super(image);
        this.id = id;
        this.place = place;
        setToolTip(new Label(tooltip));
    }

    public int getId() {
        return id;
    }

    /**
     * Moves the button to its place inside the panel's bounds; a slider's knob has none.
     */
    public void layout(Rectangle panelBounds) {
        if (place != null)
            setBounds(new Rectangle(panelBounds.getLocation().translate(place),
                    getPreferredSize()));
    }

}
