// Host stand-in: the graphics utilities of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.draw2d.graphics;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Font;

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

}
