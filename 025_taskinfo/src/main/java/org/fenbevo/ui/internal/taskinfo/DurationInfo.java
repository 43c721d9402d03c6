package org.fenbevo.ui.internal.taskinfo;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A task length in whole days plus hours. It is stored as text in the form toString gives, e.g.
 * "2d 3h", which parseDuration reads back.
 */
public class DurationInfo implements Comparable<DurationInfo> {

    /**
     * The length given to a task that has a date but no stored duration: one day.
     */
    public static final DurationInfo DEFAULT = new DurationInfo(1, 0);

    private static final long MILLIS_PER_HOUR = 3600000L;

    private static final Pattern PATTERN = Pattern.compile(
            "\\s*(?:(-?\\d+)\\s*d)?\\s*(?:(-?\\d+)\\s*h)?\\s*", //$NON-NLS-1$
            Pattern.CASE_INSENSITIVE);

    private final int days;

    private final int hours;

    public DurationInfo(int days, int hours) {
        this.days = days;
        this.hours = hours;
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    public int getTotalHours() {
        return days * 24 + hours;
    }

    /**
     * Reads the form written by toString, e.g. "2d 3h", "2d" or "5h". Returns null for null, for
     * text without a number, and for anything else.
     */
    public static DurationInfo parseDuration(String text) {
        if (text == null)
            return null;

        Matcher matcher = PATTERN.matcher(text);
        if (!matcher.matches())
            return null;

        String days = matcher.group(1);
        String hours = matcher.group(2);
        if (days == null && hours == null)
            return null;

        try {
            return new DurationInfo(days == null ? 0 : Integer.parseInt(days),
                    hours == null ? 0 : Integer.parseInt(hours));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The span from start to end, rounded to whole hours. Returns null when either date is
     * missing, and a zero duration when the end is not after the start.
     */
    public static DurationInfo calcDuration(DateInfo start, DateInfo end) {
        if (start == null || end == null)
            return null;

        long millis = end.date.getTimeInMillis()
                - start.date.getTimeInMillis();
        return fromMillis(millis);
    }

    /**
     * Like calcDuration, but the hours that fall on Saturdays and Sundays are left out. For
     * example, Friday midnight to Tuesday midnight gives 4 days with weekends, 2 days without.
     */
    public static DurationInfo calcDurationExcludeWeekends(DateInfo start,
            DateInfo end) {
        if (start == null || end == null)
            return null;

        long startMillis = start.date.getTimeInMillis();
        long endMillis = end.date.getTimeInMillis();
        long millis = 0;

        Calendar day = (Calendar) start.date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.getTimeInMillis() < endMillis) {
            Calendar next = (Calendar) day.clone();
            next.add(Calendar.DATE, 1);
            int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                long from = Math.max(day.getTimeInMillis(), startMillis);
                long to = Math.min(next.getTimeInMillis(), endMillis);
                if (to > from) {
                    millis += to - from;
                }
            }
            day = next;
        }
        return fromMillis(millis);
    }

    private static DurationInfo fromMillis(long millis) {
        if (millis <= 0)
            return new DurationInfo(0, 0);

        int totalHours = (int) Math.round((double) millis / MILLIS_PER_HOUR);
        return new DurationInfo(totalHours / 24, totalHours % 24);
    }

    /**
     * Compares the total hours, so 1 day and 24 hours are the same length.
     */
    public int compareTo(DurationInfo other) {
        return Integer.compare(getTotalHours(), other.getTotalHours());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof DurationInfo))
            return false;
        DurationInfo that = (DurationInfo) obj;
        return this.days == that.days && this.hours == that.hours;
    }

    @Override
    public int hashCode() {
        return days * 31 + hours;
    }

    /**
     * The stored form: days and hours, e.g. "2d 3h"; a zero part is left out, and zero in all is
     * "0h".
     */
    @Override
    public String toString() {
        if (days != 0 && hours != 0)
            return days + "d " + hours + "h"; //$NON-NLS-1$ //$NON-NLS-2$
        if (days != 0)
            return days + "d"; //$NON-NLS-1$
        return hours + "h"; //$NON-NLS-1$
    }

}
