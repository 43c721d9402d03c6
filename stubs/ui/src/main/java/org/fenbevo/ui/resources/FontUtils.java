// Host stand-in: the font helpers of the host's mind-map UI.
package org.fenbevo.ui.resources;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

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

}
