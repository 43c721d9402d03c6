package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.fenbevo.gef.draw2d.SizeableImageFigure;

/**
 * An image button of a control panel. Its preferred bounds are relative to the panel's origin;
 * without them the button keeps the bounds it is given.
 */
public class Button extends SizeableImageFigure {

    private final int id;

    private final Rectangle prefBounds;

    public Button(int id, Image image, Rectangle prefBounds, String tooltip) {
        super(image);
        this.id = id;
        this.prefBounds = prefBounds == null ? null : prefBounds.getCopy();
        if (prefBounds != null)
            setPreferredSize(prefBounds.getSize());
        setStretched(true);
        if (tooltip != null)
            setToolTip(new Label(tooltip));
    }

    public int getId() {
        return id;
    }

    /**
     * Moves the button to its preferred bounds inside the panel's bounds.
     */
    public void layout(Rectangle panelBounds) {
        if (prefBounds != null)
            setBounds(prefBounds.getTranslated(panelBounds.x, panelBounds.y));
    }

}
