// Host stand-in: the text helpers of the host's mind-map UI.
package org.fenbevo.ui.util;

public class TextFormatter {

    private TextFormatter() {
    }

    /**
     * @return the text with each line break made a space
     */
    public static String removeNewLineCharacter(String text) {
        return text == null ? null : text.replaceAll("\r\n|\r|\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the size in B, KB, MB or GB, e.g. 1536 gives "1.5 KB"
     */
    public static String toFileSize(long size) {
        String[] units = { "B", "KB", "MB", "GB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" //$NON-NLS-1$
                : String.format("%.1f %s", value, units[unit]); //$NON-NLS-1$
    }

}
