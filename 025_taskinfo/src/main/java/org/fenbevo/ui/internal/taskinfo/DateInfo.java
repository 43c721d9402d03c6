package org.fenbevo.ui.internal.taskinfo;

import java.util.Calendar;

/**
 * A task date: a calendar instant plus a flag that tells whether only the day counts. The fields
 * are public and mutable; add, remove and setTime change this object;
 * add and remove return it.
 */
public class DateInfo {

    public Calendar date;

    public boolean allDay;

    /**
     * The current instant, not all-day.
     */
    public DateInfo() {
        this.date = Calendar.getInstance();
        this.allDay = false;
    }

    /**
     * The calendar is copied, so later changes to this DateInfo leave the passed one alone.
     */
    public DateInfo(Calendar date, boolean allDay) {
        this.date = (Calendar) date.clone();
        this.allDay = allDay;
    }

    /**
     * Moves the date forward by the duration's days and then its hours.
     */
    public DateInfo add(DurationInfo duration) {
        if (duration != null) {
            date.add(Calendar.DATE, duration.getDays());
            date.add(Calendar.HOUR_OF_DAY, duration.getHours());
        }
        return this;
    }

    /**
     * Moves the date back by the duration's days and then its hours.
     */
    public DateInfo remove(DurationInfo duration) {
        if (duration != null) {
            date.add(Calendar.DATE, -duration.getDays());
            date.add(Calendar.HOUR_OF_DAY, -duration.getHours());
        }
        return this;
    }

    /**
     * Sets the time of day and clears the milliseconds; the day and the all-day flag stay.
     */
    public void setTime(int hourOfDay, int minute, int second) {
        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, second);
        date.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Copies only the time of day of the given calendar; the day and the all-day flag stay.
     */
    public void setTime(Calendar time) {
        date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        date.set(Calendar.SECOND, time.get(Calendar.SECOND));
        date.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
    }

    /**
     * A new calendar at midnight of the current day.
     */
    public static Calendar today() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /**
     * Equal when both have the same instant and the same all-day flag.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof DateInfo))
            return false;
        DateInfo that = (DateInfo) obj;
        return this.allDay == that.allDay
                && this.date.getTimeInMillis() == that.date.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(date.getTimeInMillis()) * 31 + (allDay ? 1 : 0);
    }

    @Override
    public String toString() {
        return TaskInfoUtils.format(date, allDay);
    }

}
