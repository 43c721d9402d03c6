// Host stand-in: the drawing helpers of the host's UI toolkit.
package org.fenbevo.ui.viewers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Control;

public class SWTUtils {

    private SWTUtils() {
    }

    /**
     * Adds a rectangle whose corners are quarter circles of the radius (0 for square corners).
     */
    public static void addRoundedRectangle(Path path, float x, float y, float width,
            float height, float corner) {
        if (corner <= 0) {
            path.addRectangle(x, y, width, height);
            return;
        }
        float d = corner * 2;
        path.moveTo(x + corner, y);
        path.addArc(x + width - d, y, d, d, 90, -90);
        path.addArc(x + width - d, y + height - d, d, d, 0, -90);
        path.addArc(x, y + height - d, d, d, 270, -90);
        path.addArc(x, y, d, d, 180, -90);
        path.close();
    }

    /**
     * @return whether the control is the container or lies within it
     */
    public static boolean isInside(Control container, Control control) {
        for (Control c = control; c != null; c = c.getParent()) {
            if (c == container)
                return true;
        }
        return false;
    }

    /**
     * True when the key event's modifier keys and key code are the wanted ones.
     */
    public static boolean matchKey(int stateMask, int keyCode, int wantedState,
            int wantedKeyCode) {
        return (stateMask & SWT.MODIFIER_MASK) == wantedState && keyCode == wantedKeyCode;
    }

}
