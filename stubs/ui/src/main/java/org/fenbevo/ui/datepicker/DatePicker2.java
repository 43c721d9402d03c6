// Host stand-in: the host's date picker that keeps the picked day between a first and a last day.
package org.fenbevo.ui.datepicker;

import java.util.Calendar;

import org.eclipse.swt.widgets.Composite;

/**
 * A picked day before the minimum time becomes the minimum's day, one after the maximum time the
 * maximum's day. Either bound may be null.
 */
public class DatePicker2 extends DatePicker {

    private Calendar minTime = null;

    private Calendar maxTime = null;

    public DatePicker2(Composite parent, int style) {
        super(parent, style);
    }

    public void setEnabled(boolean enabled) {
        getControl().setEnabled(enabled);
    }

    public Calendar getMinTime() {
        return minTime;
    }

    public void setMinTime(Calendar minTime) {
        this.minTime = minTime;
    }

    public Calendar getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(Calendar maxTime) {
        this.maxTime = maxTime;
    }

    protected Calendar limit(Calendar picked) {
        Calendar bound = null;
        if (minTime != null && picked.before(minTime))
            bound = minTime;
        else if (maxTime != null && picked.after(maxTime))
            bound = maxTime;
        if (bound == null)
            return picked;
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(bound.get(Calendar.YEAR), bound.get(Calendar.MONTH),
                bound.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return day;
    }

}
