// Host stand-in: the font helpers of the host's mind-map UI.
package org.fenbevo.ui.resources;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.StringConverter;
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

    public static Font getNewHeight(Font font, int height) {
        return JFaceResources.getResources().create(
                FontDescriptor.createFrom(font).setHeight(height));
    }

    public static Font getRelativeHeight(String symbolicName, int delta) {
        return JFaceResources.getResources().create(FontDescriptor
                .createFrom(JFaceResources.getFont(symbolicName)).increaseHeight(delta));
    }

    public static Font getRelativeHeight(Font font, int delta) {
        return JFaceResources.getResources().create(
                FontDescriptor.createFrom(font).increaseHeight(delta));
    }

    public static Font getBold(Font font) {
        return JFaceResources.getResources().create(
                FontDescriptor.createFrom(font).setStyle(SWT.BOLD));
    }

    public static Font getBold(String symbolicName) {
        return getBold(JFaceResources.getFont(symbolicName));
    }

    /**
     * The symbolic font, bold, of the height in points.
     */
    public static Font getBold(String symbolicName, int height) {
        return JFaceResources.getResources().create(FontDescriptor.createFrom(
                JFaceResources.getFont(symbolicName)).setStyle(SWT.BOLD).setHeight(height));
    }

    /**
     * The font written as text (see toString), or null for text that is no font.
     */
    public static Font getFont(String value) {
        FontData[] fontData = toFontData(value);
        return fontData == null ? null : JFaceResources.getResources().create(
                FontDescriptor.createFrom(fontData));
    }

    /**
     * The font data written as text, or null for text that is none.
     */
    public static FontData[] toFontData(String value) {
        if (value == null || value.length() == 0)
            return null;
        String[] parts = value.split(";"); //$NON-NLS-1$
        FontData[] fontData = new FontData[parts.length];
        for (int i = 0; i < parts.length; i++) {
            fontData[i] = StringConverter.asFontData(parts[i], null);
            if (fontData[i] == null)
                return null;
        }
        return fontData;
    }

    /**
     * The font data as text: each as StringConverter writes it, separated by ';'.
     */
    public static String toString(FontData[] fontData) {
        return StringConverter.asString(fontData);
    }

    /**
     * Copies of the font data, their height changed by the delta in points.
     */
    public static FontData[] relativeHeight(FontData[] fontData, int delta) {
        return FontDescriptor.createFrom(fontData).increaseHeight(delta).getFontData();
    }

    /**
     * Copies of the font data, of the height in points.
     */
    public static FontData[] newHeight(FontData[] fontData, int height) {
        return FontDescriptor.createFrom(fontData).setHeight(height).getFontData();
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
