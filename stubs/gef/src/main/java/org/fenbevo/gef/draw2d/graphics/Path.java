// Host stand-in: the path of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.graphics;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Device;

/**
 * An SWT path with the shapes the host draws.
 */
public class Path extends org.eclipse.swt.graphics.Path {

    public Path(Device device) {
        super(device);
    }

    /**
     * A rectangle whose corners are quarter circles of the given diameter.
     */
    public void addRoundedRectangle(float x, float y, float width, float height, float arc) {
        float d = Math.min(arc, Math.min(width, height));
        moveTo(x + d / 2, y);
        lineTo(x + width - d / 2, y);
        addArc(x + width - d, y, d, d, 90, -90);
        lineTo(x + width, y + height - d / 2);
        addArc(x + width - d, y + height - d, d, d, 0, -90);
        lineTo(x + d / 2, y + height);
        addArc(x, y + height - d, d, d, 270, -90);
        lineTo(x, y + d / 2);
        addArc(x, y, d, d, 180, -90);
        close();
    }

    public void addArc(Rectangle bounds, float startAngle, float arcAngle) {
        addArc(bounds.x, bounds.y, bounds.width, bounds.height, startAngle, arcAngle);
    }

    public void addRectangle(Rectangle bounds) {
        addRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
    }

}
