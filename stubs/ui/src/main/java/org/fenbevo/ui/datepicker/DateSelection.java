// Host stand-in: the selection of the host's date picker.
package org.fenbevo.ui.datepicker;

import java.util.Calendar;

import org.eclipse.jface.viewers.ISelection;

/**
 * A picked date, or no date. It is empty when it holds none.
 */
public class DateSelection implements ISelection {

    private final Calendar date;

    /**
     * @param date
     *            the date, or <code>null</code> for no date
     */
    public DateSelection(Calendar date) {
        this.date = date;
    }

    /**
     * @return the date, or <code>null</code> when there is none
     */
    public Calendar getDate() {
        return date;
    }

    public boolean isEmpty() {
        return date == null;
    }

}
