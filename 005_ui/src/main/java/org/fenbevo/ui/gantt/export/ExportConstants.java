/*
 * Holds the string keys for export settings, the alignment values and defaults those settings use,
 * and pixel measures for laying out the exported Gantt chart. It also offers helpers that map an
 * alignment string to a draw2d constant, turn inches into pixels at a fixed DPI, and snap a width
 * onto the column boundaries of the task tree.
 */
package org.fenbevo.ui.gantt.export;

import org.eclipse.draw2d.PositionConstants;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;
import org.fenbevo.ui.gantt2.viewer.TaskTreeItemPart;
import org.fenbevo.ui.gantt2.viewer.TaskTreeWidthsSupport;

public class ExportConstants {

    public static final String TASK_BETWEEN = "timeRange"; //$NON-NLS-1$

    public static final String START_TIME = "startTime"; //$NON-NLS-1$

    public static final String END_TIME = "endTime"; //$NON-NLS-1$

    public static final String ORIENTATION = "orientation"; //$NON-NLS-1$

    public static final String LEFT_MARGIN = "leftMargin"; //$NON-NLS-1$

    public static final String RIGHT_MARGIN = "rightMargin"; //$NON-NLS-1$

    public static final String TOP_MARGIN = "topMargin"; //$NON-NLS-1$

    public static final String BOTTOM_MARGIN = "bottomMargin"; //$NON-NLS-1$

    public static final String WIDTH_PAGES = "widthPages"; //$NON-NLS-1$

    public static final String HEIGHT_PAGES = "heightPages"; //$NON-NLS-1$

    public static final String FILL_HEIGHT = "fillHeight"; //$NON-NLS-1$

    public static final String ASPECT_RATIO_LOCKED = "aspectRatioLocked"; //$NON-NLS-1$

    public static final String HEADER_TEXT = "headerText"; //$NON-NLS-1$

    public static final String HEADER_ALIGN = "headerAlign"; //$NON-NLS-1$

    public static final String HEADER_FONT = "headerFont"; //$NON-NLS-1$

    public static final String FOOTER_TEXT = "footerText"; //$NON-NLS-1$

    public static final String FOOTER_ALIGN = "footerAlign"; //$NON-NLS-1$

    public static final String FOOTER_FONT = "footerFont"; //$NON-NLS-1$

    public static final String LEFT = "left"; //$NON-NLS-1$

    public static final String CENTER = "center"; //$NON-NLS-1$

    public static final String RIGHT = "right"; //$NON-NLS-1$

    public static final String NO_BORDER = "noBorder"; //$NON-NLS-1$

    public static final String NO_PAGE_NUMBER = "noPageNumber"; //$NON-NLS-1$

    public static final String IN_BLACK_AND_WHITE = "inBlackAndWhite"; //$NON-NLS-1$

    public static final int DEFAULT_ORIENTATION = 2;

    public static final double DEFAULT_MARGIN = 0.25;

    public static final int DEFAULT_WIDTH_PAGES = 1;

    public static final int DEFAULT_HEIGHT_PAGES = 1;

    public static final String DEFAULT_HEADER_ALIGN = CENTER;

    public static final String DEFAULT_FOOTER_ALIGN = RIGHT;

    public static final String DEFAULT_HEADER_TEXT = ""; //$NON-NLS-1$

    public static final String DEFAULT_FOOTER_TEXT = ""; //$NON-NLS-1$

    /**
     * Scale used by toPixel. For example, 0.25 gives (int)(0.25 * 120) = 30.
     */
    public static final int DEFAULT_DPI = 120;

    public static final int PAGE_SHORT = 992;

    public static final int PAGE_LENGTH = 1403;

    public static final int HEADER_HEIGHT = GanttViewer.DEFAULT_HEADER_HEIGHT;

    /**
     * Row height is the task tree item height plus 7.
     */
    public static final int ITEM_HEIGHT = TaskTreeItemPart.HEIGHT + 7;

    public static final int TASK_BAR_EXTRA_WIDTH_IN_PIXEL = 50;

    public static final int MAX_IMAGE_SIZE = 100000000;

    /**
     * Matches only the exact lowercase strings "left", "center" and "right", which equal LEFT,
     * CENTER and RIGHT. Null, differently cased or unknown values return defaultAlignment.
     */
    public static int toDraw2DAlignment(String alignValue, int defaultAlignment){
        if ("left".equals(alignValue)) { //$NON-NLS-1$
            return PositionConstants.LEFT;
        }
        if ("center".equals(alignValue)) { //$NON-NLS-1$
            return PositionConstants.CENTER;
        }
        if ("right".equals(alignValue)) { //$NON-NLS-1$
            return PositionConstants.RIGHT;
        }
        return defaultAlignment;
    }

    /**
     * The cast truncates toward zero: 1.01 gives 121.2, which becomes 121.
     */
    public static int toPixel(double inch){
        return (int) (inch * DEFAULT_DPI);
    }

    /**
     * Snaps width to the nearer of the two sum(i) values around it, using sum(0) as the floor. For
     * example, if sum(0..2) are 100, 250 and 400: 80 gives 100; 170 is below the midpoint 175 and
     * gives 100; 175 or 180 gives 250. A width exactly on the midpoint goes up.
     */
    public static int round(int width, TaskTreeWidthsSupport widthsSupport){
        if (width <= widthsSupport.sum(0))
            return widthsSupport.sum(0);
        for (int i = 0; i < widthsSupport.getSize() - 1; i ++) {
            if (width <= widthsSupport.sum(i + 1)) {
                final int center = (widthsSupport.sum(i)
                        + widthsSupport.sum(i + 1)) / 2;

                if (width < center) {
                    width = widthsSupport.sum(i);
                } else {
                    width = widthsSupport.sum(i + 1);
                }
                return width;
            }
        }
        // A width greater than sum(getSize() - 1) falls through to sum() with no index.
        width = widthsSupport.sum();
        return width;
    }

}
