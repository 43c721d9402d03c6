// Host stand-in: the print helpers of the host's mind-map UI.
package org.fenbevo.ui.internal.print;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.FontData;
import org.fenbevo.ui.resources.FontUtils;

/**
 * The heights that the header and footer lines of a printed page take ("headerText" with
 * "headerFont", "footerText" with "footerFont"), in pixels at the given resolution: nothing
 * without a text, else one and a half lines of the font.
 */
public class PrintUtils {

    private PrintUtils() {
    }

    public static int getHeaderHeight(IDialogSettings settings, int dpi) {
        return getLineHeight(settings.get("headerText"), //$NON-NLS-1$
                settings.get("headerFont"), dpi); //$NON-NLS-1$
    }

    public static int getBottomHeight(IDialogSettings settings, int dpi) {
        return getLineHeight(settings.get("footerText"), //$NON-NLS-1$
                settings.get("footerFont"), dpi); //$NON-NLS-1$
    }

    private static int getLineHeight(String text, String font, int dpi) {
        if (text == null || text.length() == 0)
            return 0;
        FontData[] fontData = FontUtils.toFontData(font);
        if (fontData == null)
            fontData = JFaceResources.getDefaultFont().getFontData();
        return (int) Math.ceil(fontData[0].getHeight() * dpi / 72.0 * 1.5);
    }

}
