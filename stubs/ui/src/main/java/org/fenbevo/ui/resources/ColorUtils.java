// Host stand-in: colours from their "#rrggbb" texts.
package org.fenbevo.ui.resources;

import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class ColorUtils {

    private ColorUtils() {
    }

    public static ColorDescriptor toDescriptor(String color) {
        return ColorDescriptor.createFrom(toRGB(color));
    }

    public static RGB toRGB(String color) {
        int value = Integer.parseInt(color.substring(1), 16);
        return new RGB(value >> 16 & 0xff, value >> 8 & 0xff, value & 0xff);
    }

    /**
     * @return the shared colour "#rrggbb" (not to be disposed)
     */
    public static Color getColor(String color) {
        return JFaceResources.getResources().createColor(toDescriptor(color));
    }

    public static String toString(RGB rgb) {
        return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue); //$NON-NLS-1$
    }

}
