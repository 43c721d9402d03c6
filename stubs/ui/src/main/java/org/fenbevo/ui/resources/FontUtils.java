// Host stand-in: the font helpers of the host's mind-map UI.
package org.fenbevo.ui.resources;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Fonts made from a font of JFace's registry; they live as long as the display.
 */
public class FontUtils {

    private FontUtils() {
    }

    public static Font getNewHeight(String symbolicName, int height) {
        return JFaceResources.getResources().create(
                FontDescriptor.createFrom(JFaceResources.getFont(symbolicName)).setHeight(height));
    }

    public static Font getRelativeHeight(String symbolicName, int delta) {
        return JFaceResources.getResources().create(FontDescriptor
                .createFrom(JFaceResources.getFont(symbolicName)).increaseHeight(delta));
    }

    /**
     * Copies of the font data, their height changed by the delta in points.
     */
    public static FontData[] relativeHeight(FontData[] fontData, int delta) {
        FontData[] result = new FontData[fontData.length];
        for (int i = 0; i < fontData.length; i++) {
            result[i] = new FontData(fontData[i].getName(), fontData[i].getHeight() + delta,
                    fontData[i].getStyle());
        }
        return result;
    }

    /**
     * Copies of the font data, of the height in points.
     */
    public static FontData[] newHeight(FontData[] fontData, int height) {
        FontData[] result = new FontData[fontData.length];
        for (int i = 0; i < fontData.length; i++) {
            result[i] = new FontData(fontData[i].getName(), height, fontData[i].getStyle());
        }
        return result;
    }

    /**
     * Copies of the font data, bold or not.
     */
    public static FontData[] bold(FontData[] fontData, boolean bold) {
        FontData[] result = new FontData[fontData.length];
        for (int i = 0; i < fontData.length; i++) {
            int style = bold ? fontData[i].getStyle() | SWT.BOLD
                    : fontData[i].getStyle() & ~SWT.BOLD;
            result[i] = new FontData(fontData[i].getName(), fontData[i].getHeight(), style);
        }
        return result;
    }

}
