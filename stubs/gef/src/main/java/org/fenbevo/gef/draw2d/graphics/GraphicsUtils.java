// Host stand-in: the graphics utilities of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.graphics;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class GraphicsUtils {

    private static final GraphicsUtils advanced = new GraphicsUtils();

    /**
     * The measurer that takes the whole text, with its line breaks, into account.
     */
    public static GraphicsUtils getAdvanced() {
        return advanced;
    }

    public Dimension getTextSize(String text, Font font) {
        return FigureUtilities.getTextExtents(text, font);
    }

    private GC gc = null;

    /**
     * A GC with advanced graphics on, for path hit tests made outside painting; made on first use,
     * on the UI thread, and kept as long as the display.
     */
    public GC getGC() {
        if (gc == null) {
            Display display = Display.getCurrent();
            final Image image = new Image(display, 1, 1);
            gc = new GC(image);
            gc.setAdvanced(true);
            display.disposeExec(new Runnable() {
                public void run() {
                    gc.dispose();
                    image.dispose();
                }
            });
        }
        return gc;
    }

}
