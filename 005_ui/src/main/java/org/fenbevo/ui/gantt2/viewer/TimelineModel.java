/*
 * Holds the Gantt timeline scale as a precision in seconds per pixel and converts between
 * milliseconds and pixels with it. Listeners hear about changes through its PropertyChangeSupport.
 * zoomIn and zoomOut snap the precision to a fixed set of levels. getOriginDate fixes the date
 * that pixel offsets are measured from. The export fields are plain storage and fire no events.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeSupport;
import java.util.Calendar;

import org.fenbevo.ui.internal.taskinfo.DateInfo;

public class TimelineModel {

    /**
     * Precision is seconds per pixel: at HOURS_VIEW (144) one hour is 3600 / 144 = 25 px, at
     * DAYS_VIEW (3456) one day is 86400 / 3456 = 25 px, and at WEEKS_VIEW (15120) one week is 40
     * px.
     */
    public static final double MINUTES_VIEW = 5;

    public static final double SECONDS_VIEW = 1.0 / 12.0;

    public static final double MONTHS_VIEW = 64800;

    public static final double WEEKS_VIEW = 15120;

    public static final double DAYS_VIEW = 3456;

    public static final double HOURS_VIEW = 144;

    public static final double DAYS_OF_WEEK_VIEW = 3323;

    public static final double DEFAULT_VIEW = DAYS_VIEW;

    public static final double MAX_VIEW = MONTHS_VIEW;

    public static final double MIN_VIEW = SECONDS_VIEW;

    public static final String PROP_PRECISION = "precision"; //$NON-NLS-1$

    public static final String PROP_PREVIEW_PRECISION = "preview-precision"; //$NON-NLS-1$

    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
            this);

    private double precision = DEFAULT_VIEW;

    private Calendar originDate = null;

    private boolean isExportMode = false;

    private int exportStart;

    private int exportEnd;

    public boolean isExportMode() {
        return isExportMode;
    }

    public void setExportMode(boolean isExportMode) {
        this.isExportMode = isExportMode;
    }

    public int getExportStart() {
        return exportStart;
    }

    public void setExportStart(int exportStart) {
        this.exportStart = exportStart;
    }

    public int getExportEnd() {
        return exportEnd;
    }

    public void setExportEnd(int exportEnd) {
        this.exportEnd = exportEnd;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    public double getPrecision() {
        return precision;
    }

    public void setPrecision(double precision) {
        double oldPrecision = getPrecision();
        // An equal value returns early and fires nothing; otherwise listeners such as
        // TimelineController and TimelinePart get PROP_PRECISION with the old and new values.
        if (precision == oldPrecision)
            return;

        this.precision = precision;
        propertyChangeSupport.firePropertyChange(PROP_PRECISION,
                oldPrecision, getPrecision());
    }

    public Calendar getOriginDate() {
        // Built lazily on the first call as the first day of the current month at 00:00:00, then
        // kept, so every later pixel offset uses the same origin. The same Calendar instance is
        // returned each time, so callers that need a changed date work on a copy.
        if (originDate == null) {
            Calendar date = DateInfo.today();
            date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, 0, 0,
                    0);
            originDate = date;
        }
        return originDate;
    }

    public void zoomIn() {
        double newPrecision = getPrecision();

        // Rounds the precision up to the nearest level at or above it. 3323 (DAYS_OF_WEEK_VIEW)
        // becomes DAYS_VIEW and SECONDS_VIEW becomes MINUTES_VIEW. A value already equal to a
        // level maps to itself, and setPrecision then fires nothing.
        if (newPrecision > WEEKS_VIEW) {
            newPrecision = MONTHS_VIEW;
        } else if (newPrecision > DAYS_VIEW) {
            newPrecision = WEEKS_VIEW;
        } else if (newPrecision > HOURS_VIEW) {
            newPrecision = DAYS_VIEW;
        } else if (newPrecision > MINUTES_VIEW) {
            newPrecision = HOURS_VIEW;
        } else {
            newPrecision = MINUTES_VIEW;
        }
        setPrecision(newPrecision);
    }

    public void zoomOut() {
        double newPrecision = getPrecision();

        // Picks the nearest level at or below the current value. MONTHS_VIEW drops to WEEKS_VIEW
        // and 3323 drops to HOURS_VIEW, while SECONDS_VIEW, MINUTES_VIEW, HOURS_VIEW, DAYS_VIEW
        // and WEEKS_VIEW map to themselves.
        if (newPrecision < MINUTES_VIEW) {
            newPrecision = SECONDS_VIEW;
        } else if (newPrecision < HOURS_VIEW) {
            newPrecision = MINUTES_VIEW;
        } else if (newPrecision < DAYS_VIEW) {
            newPrecision = HOURS_VIEW;
        } else if (newPrecision < WEEKS_VIEW) {
            newPrecision = DAYS_VIEW;
        } else {
            newPrecision = WEEKS_VIEW;
        }
        setPrecision(newPrecision);
    }

    public int getPixelsFromMillis(long millis) {
        return calculatePixelsFromMillis(millis, getPrecision());
    }

    public long getMillisFromPixels(int pixels) {
        return calculateMillisFromPixels(pixels, getPrecision());
    }

    public static int calculatePixelsFromMillis(long millis, double precision) {
        // Divides by precision and by 1000, then rounds to the nearest pixel: one day, 86,400,000
        // ms, at 3456 gives 25. The int cast bounds the result to the int range.
        return (int) Math.round((millis) / precision / 1000);
    }

    public static long calculateMillisFromPixels(int pixels, double precision) {
        // Inverse of the method above: 25 px at 3456 gives 86,400,000 ms. A round trip can be off
        // by up to half a pixel's worth of time, because the forward direction rounds.
        return Math.round((1000) * pixels * precision);
    }
}
