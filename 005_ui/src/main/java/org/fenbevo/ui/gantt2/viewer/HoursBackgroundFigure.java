/*
 * Paints background bands over one stretch of a timeline, between a start and an end date that are
 * turned into pixels through the timeline model. The two flags choose which bands are drawn, and
 * when both are false nothing is painted. Band widths are multiples of a fixed 25-pixel unit.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.Calendar;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.fenbevo.ui.resources.ColorUtils;

public class HoursBackgroundFigure extends Figure {

    private static final int WIDTH = 25;

    private TimelineModel timelineModel;

    private Calendar currentStartCalendar;

    private Calendar currentEndCalendar;

    private boolean isWholeStart;

    private boolean isWholeEnd;

    private int height;

    public HoursBackgroundFigure(TimelineModel timelineModel,
            Calendar currentStartCalendar, Calendar currentEndCalendar,
            boolean isWholeStart, boolean isWholeEnd, int height) {
        this.timelineModel = timelineModel;
        // Cloning keeps later changes to the caller's calendars from moving this figure.
        this.currentStartCalendar = (Calendar) currentStartCalendar.clone();
        this.currentEndCalendar = (Calendar) currentEndCalendar.clone();
        this.isWholeStart = isWholeStart;
        this.isWholeEnd = isWholeEnd;
        this.height = height;
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        int startX = getXByCalendar(currentStartCalendar);
        int endX = getXByCalendar(currentEndCalendar);

        graphics.setBackgroundColor(ColorUtils.getColor("#f7f7f7"));
        // With both flags set the end date is not used: a 175-pixel band from startX, a 1-pixel
        // gap, then a 225-pixel band.
        if (isWholeStart && isWholeEnd) {
            graphics.fillRectangle(startX, 0, 7 * WIDTH, height);
            graphics.fillRectangle(startX + 7 * WIDTH + 1, 0, 9 * WIDTH,
                    height);
        } else if (isWholeStart && !isWholeEnd) {
            // Example: startX 0 and endX 300 fill 0 to 175, leave pixel 175 unfilled, and fill 124
            // pixels from 176 to 300.
            if (endX - startX <= 7 * WIDTH) {
                graphics.fillRectangle(startX, 0, endX - startX, height);
            } else {
                graphics.fillRectangle(startX, 0, 7 * WIDTH, height);
                if (endX - startX > 7 * WIDTH + 1) {
                    graphics.fillRectangle(startX + 7 * WIDTH + 1, 0,
                            endX - startX - 7 * WIDTH - 1, height);
                }
            }
        } else if (!isWholeStart && isWholeEnd) {
            // Example: startX 0 and endX 400 give a 175-pixel band from 0, then a 225-pixel band
            // starting at 400 - 225 + 1 = 176.
            if (endX - startX <= 9 * WIDTH) {
                graphics.fillRectangle(startX, 0, endX - startX, height);
            } else {
                if (endX - startX > 9 * WIDTH + 1) {
                    graphics.fillRectangle(startX, 0,
                            endX - startX - 9 * WIDTH, height);
                }
                graphics.fillRectangle(endX - 9 * WIDTH + 1, 0, 9 * WIDTH,
                        height);
            }
        }
    }

    /**
     * Pixel offset of a date from the timeline's origin date.
     */
    private int getXByCalendar(Calendar calendar) {
        return timelineModel.getPixelsFromMillis(
                calendar.getTimeInMillis() - timelineModel.getOriginDate()
                        .getTimeInMillis());
    }
}
