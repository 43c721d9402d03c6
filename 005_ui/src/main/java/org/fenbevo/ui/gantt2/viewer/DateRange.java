/*
 * Holds a mutable start and end Calendar, plus a free-standing isFirst flag. Static helpers build
 * ranges from one edge of a range and a length in some Calendar field. rollDate shifts a copy of a
 * date and truncates it to the start of the shifted unit, so one edge of a built range is an exact
 * copy and the other is truncated. equals and hashCode both depend only on start and end.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.Calendar;

import org.fenbevo.ui.internal.taskinfo.DateInfo;

public class DateRange {
    public  Calendar start;
    public  Calendar end;
    private boolean  isFirst;

    public DateRange() {
        super();
        start =  DateInfo.today();
        end = DateInfo.today();
    }
    
    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }
    
    public boolean isFirst() {
        return isFirst;
    }

    public DateRange(Calendar start, Calendar end) {
        super();
        this.start = start;
        this.end = end;
    }

    /**
     * The copy is a new calendar from DateInfo.today() set to the source's millisecond instant, so
     * changing it leaves the source untouched.
     */
    public static Calendar copyDate(Calendar source){
        Calendar date = DateInfo.today();
        date.setTimeInMillis(source.getTimeInMillis());
        return date;
    }
    
    /**
     * The switch falls through, so every field finer than the one shifted is reset. For example,
     * month index 2, day 15 at 10:30, shifted by 2 MONTHs, becomes month index 4, day 1 at
     * 00:00:00.000. The HOUR case resets only the minutes and finer fields. A field not listed
     * (for example HOUR_OF_DAY) only has its milliseconds cleared.
     */
    public static Calendar rollDate(Calendar source, int field, int amount){
        Calendar date = copyDate(source);
        date.add(field, amount);
        // Fall through to reset every finer field below the rolled one
        switch(field){
        case Calendar.YEAR: date.set(Calendar.MONTH, 0);
        case Calendar.MONTH: date.set(Calendar.DATE, 1);
        case Calendar.DATE: date.set(Calendar.HOUR_OF_DAY, 0);
        case Calendar.HOUR: date.set(Calendar.MINUTE, 0);
        case Calendar.MINUTE: date.set(Calendar.SECOND, 0);
        }
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }
    
    public static DateRange rangeStartedFrom(Calendar start, int addField, int duration){
        // The start keeps its exact time, and only the end is truncated.
        return new DateRange(copyDate(start), rollDate(start, addField, duration));
    }
    
    public static DateRange rangeEndedTo(Calendar end, int minusField, int duration){
        return new DateRange(rollDate(end, minusField, -duration), copyDate(end));
    }

    @Override
    public boolean equals(Object obj) {
        if(obj==this)return true;
        if(obj==null||!(obj instanceof DateRange))return false;
        DateRange that = (DateRange)obj;
        // Uses Calendar.equals, which compares the calendar settings as well as the instant.
        if(!start.equals(that.start)||!end.equals(that.end))return false;
        return true;
    }

    @Override
    public String toString() {
        return String.format("%1$tD %1$tT - %2$tD %2$tT", start, end);
    }

    @Override
    public int hashCode() {
        // Combines the two calendar hashes with XOR.
        return start.hashCode()^end.hashCode();
    }
    
}
