// Host stand-in: the workbench helpers of the host's mind-map UI.
package org.fenbevo.ui.internal.workbench;

import org.eclipse.swt.graphics.Point;

public class Util {

    private Util() {
    }

    /**
     * @return the size of the program's window when it first opens
     */
    public static Point getInitialWindowSize() {
        return new Point(1100, 750);
    }

}
