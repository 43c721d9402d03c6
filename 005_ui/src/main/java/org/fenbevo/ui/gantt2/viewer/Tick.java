/*
 * A date range tagged with an integer majority. Two ticks are equal only when the inherited range
 * equality holds and their majorities match.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.Calendar;

public class Tick extends DateRange {

    private int majority = 0;

    public Tick(Calendar start, Calendar end, int major) {
        super();
        this.start = start;
        this.end = end;
        majority = major;
    }

    public int getMajority() {
        return majority;
    }

    /**
     * The start is copied. The end comes from rollDate applied to the same start with the given
     * field and amount.
     */
    public static Tick tickStartedFrom(Calendar start, int addField,
            int duration, int majority) {
        return new Tick(copyDate(start), rollDate(start, addField, duration),
                majority);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this)
            return true;

        if (obj == null || !(obj instanceof Tick))
            return false;

        if (super.equals(obj) && ((Tick) obj).majority == majority)
            return true;
        return false;
    }

}
