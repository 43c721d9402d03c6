// Host stand-in: the host's drop-down date picker, handing on to an SWT calendar in a popup shell.
package org.fenbevo.ui.datepicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A label that shows the picked date through a label provider and opens a calendar below itself
 * when clicked. A day is picked by a double click in the calendar or by the OK button; the
 * selection listeners then hear a DateSelection holding that day at midnight. Setting the
 * selection from code tells no listener.
 */
public class DatePicker implements ISelectionProvider {

    /**
     * The label that stands in place of the calendar while it is closed.
     */
    public static class Placeholder {

        private final CLabel label;

        Placeholder(CLabel label) {
            this.label = label;
        }

        public void setTextForeground(Color color) {
            label.setForeground(color);
        }

        public void setEnabled(boolean enabled) {
            label.setEnabled(enabled);
        }

    }

    private final CLabel label;

    private final Placeholder placeholder;

    private ILabelProvider labelProvider = null;

    private Calendar date = null;

    private Shell popup = null;

    private DateTime calendar = null;

    private final List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

    /**
     * @param style
     *            SWT styles such as SWT.DROP_DOWN and SWT.READ_ONLY; the picker always drops down
     */
    public DatePicker(Composite parent, int style) {
        label = new CLabel(parent, SWT.NONE);
        placeholder = new Placeholder(label);
        label.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                if (popup == null) {
                    open();
                } else {
                    close();
                }
            }
        });
        label.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                close();
            }
        });
        refreshLabel();
    }

    public Control getControl() {
        return label;
    }

    public Placeholder getPlaceholder() {
        return placeholder;
    }

    /**
     * @return the calendar of the open popup, or <code>null</code> while it is closed
     */
    public DateTime getDatePicker() {
        return calendar;
    }

    public void setBackground(Color color) {
        label.setBackground(color);
    }

    /**
     * The provider's text for the picked Calendar, or for <code>null</code> when there is none,
     * is shown on the label.
     */
    public void setLabelProvider(ILabelProvider labelProvider) {
        this.labelProvider = labelProvider;
        refreshLabel();
    }

    private void refreshLabel() {
        if (label.isDisposed())
            return;
        if (labelProvider != null) {
            label.setText(labelProvider.getText(date));
            label.setImage(labelProvider.getImage(date));
        } else {
            label.setText(date == null ? "" //$NON-NLS-1$
                    : String.format("%1$tY-%1$tm-%1$td", date)); //$NON-NLS-1$
        }
    }

    /**
     * Opens the calendar below the label, showing the picked day or today.
     */
    public void open() {
        if (popup != null || label.isDisposed())
            return;

        popup = new Shell(label.getShell(), SWT.ON_TOP | SWT.TOOL
                | SWT.NO_FOCUS);
        popup.setLayout(new GridLayout(1, false));
        calendar = new DateTime(popup, SWT.CALENDAR);
        Calendar shown = date == null ? Calendar.getInstance() : date;
        calendar.setDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH),
                shown.get(Calendar.DAY_OF_MONTH));
        calendar.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                pick();
            }
        });
        calendar.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event event) {
                if (event.keyCode == SWT.ESC) {
                    close();
                } else if (event.keyCode == SWT.CR
                        || event.keyCode == SWT.KEYPAD_CR) {
                    pick();
                }
            }
        });
        Button ok = new Button(popup, SWT.PUSH);
        ok.setText(IDialogConstants.OK_LABEL);
        ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        ok.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                pick();
            }
        });
        popup.pack();
        Point location = label.toDisplay(0, label.getSize().y);
        popup.setLocation(location);
        popup.setVisible(true);
    }

    /**
     * Closes the calendar without picking; the calendar is disposed.
     */
    public void close() {
        if (popup == null)
            return;
        Shell shell = popup;
        popup = null;
        calendar = null;
        if (!shell.isDisposed())
            shell.dispose();
    }

    private void pick() {
        if (calendar == null || calendar.isDisposed())
            return;
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(calendar.getYear(), calendar.getMonth(), calendar.getDay(),
                0, 0, 0);
        date = limit(picked);
        refreshLabel();
        fireSelectionChanged();
        close();
    }

    /**
     * The day to take for the picked one; the picked day itself here.
     */
    protected Calendar limit(Calendar picked) {
        return picked;
    }

    public ISelection getSelection() {
        return new DateSelection(date);
    }

    /**
     * Shows the date of a DateSelection; any other selection shows no date.
     */
    public void setSelection(ISelection selection) {
        date = selection instanceof DateSelection ? ((DateSelection) selection)
                .getDate() : null;
        refreshLabel();
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeSelectionChangedListener(
            ISelectionChangedListener listener) {
        listeners.remove(listener);
    }

    private void fireSelectionChanged() {
        SelectionChangedEvent event = new SelectionChangedEvent(this,
                getSelection());
        for (ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(
                listeners)) {
            listener.selectionChanged(event);
        }
    }

}
