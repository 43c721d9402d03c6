// Host stand-in: the page sizes and margins of the host's PDF export.
package org.fenbevo.ui.internal.exports.vector.pdf;

import java.awt.Dimension;
import java.awt.Insets;

/**
 * Sizes and margins in points (1/72 inch).
 */
public class PDFMapConstants {

    public enum PageSize {
        A3("A3", 842, 1191), A4("A4", 595, 842), A5("A5", 420, 595), Letter( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "Letter", 612, 792), Legal("Legal", 612, 1008); //$NON-NLS-1$ //$NON-NLS-2$

        private final String name;

        private final int width;

        private final int height;

        private PageSize(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        public String getName() {
            return name;
        }

        /**
         * The width of the page upright.
         */
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

    }

    public enum PageMargins {
        Small(18);

        private final int margin;

        private PageMargins(int margin) {
            this.margin = margin;
        }

    }

    public enum Orientation {
        Portrait, Landscape
    }

    private PDFMapConstants() {
    }

    /**
     * The page of the size's name (A4 for none) turned to the orientation's name (upright unless
     * Landscape).
     */
    public static Dimension getSize(String pageSize, String orientation) {
        PageSize size = pageSize == null ? PageSize.A4 : PageSize.valueOf(pageSize);
        if (Orientation.Landscape.name().equals(orientation))
            return new Dimension(size.getHeight(), size.getWidth());
        return new Dimension(size.getWidth(), size.getHeight());
    }

    /**
     * The same margin of the margins' name on every side, whatever the orientation.
     */
    public static Insets getMargins(String margins, String orientation) {
        int margin = PageMargins.valueOf(margins).margin;
        return new Insets(margin, margin, margin, margin);
    }

}
