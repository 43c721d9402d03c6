/*
 * Builds a labelled combo box of five timeline scales and keeps it in step with a TimelineModel's
 * precision in both directions. Picking an entry writes its value into the model, lays out the
 * parent again and records a usage event. A precision event from the model moves the selection
 * back through update. The updating flag, set during update, stops the controller's own selection
 * change from counting as a user pick. Neither direction does anything until setModel attaches a
 * model.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.ui.gantt.GanttMessages;
import org.fenbevo.ui.viewers.MComboViewer;

public class TimelineController implements PropertyChangeListener,
        ISelectionChangedListener {

    /**
     * Each constant carries a precision equal to the matching TimelineModel constant, so findView
     * can map the model's precision back to a combo entry.
     */
    private static enum TimelineView {

        Hours(144, GanttMessages.TimelineView_Hours),
        Days(3456, GanttMessages.TimelineView_Days),
        DaysOfWeek(3323, GanttMessages.TimelineView_DaysOfWeek),
        Weeks(15120, GanttMessages.TimelineView_Weeks),
        Months(64800, GanttMessages.TimelineView_Months);

        private double value;

        private String name;

        private TimelineView(double value, String name) {
            this.value = value;
            this.name = name;
        }

        public double getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches by exact double equality and returns null when nothing matches, for example for
         * TimelineModel.MINUTES_VIEW (5) or SECONDS_VIEW, which have no entry; update then leaves
         * the combo as it is.
         */
        public static TimelineView findView(double value) {
            for (TimelineView tv : TimelineView.values()) {
                if (value == tv.getValue())
                    return tv;
            }
            return null;
        }
    }

    private static class TimelineViewLabelProvider extends LabelProvider {

        public String getText(Object element) {
            return ((TimelineView) element).getName();
        }
    }

    private TimelineModel model = null;

    private Control control;

    private MComboViewer combo;

    /**
     * True only while update sets the selection, so selectionChanged ignores the event that this
     * raises.
     */
    private boolean updating = false;

    public TimelineController(Composite parent) {
        this.control = createControl(parent);
        // No model is set yet, so this call returns at once and the combo starts with no
        // selection.
        update();
    }

    private Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 5;
        gridLayout.marginLeft = 5;
        composite.setLayout(gridLayout);

        Label label = new Label(composite, SWT.NONE);
        label.setText(GanttMessages.TimelineView_Timeline);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false));

        combo = new MComboViewer(composite, SWT.NONE);
        combo.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.TOP, true, false));
        combo.setContentProvider(new ArrayContentProvider());
        combo.setLabelProvider(new TimelineViewLabelProvider());
        combo.addSelectionChangedListener(this);
        // The input is the enum's values array, so entries appear in declaration order: Hours,
        // Days, DaysOfWeek, Weeks, Months.
        combo.setInput(TimelineView.values());

        combo.setHandleVerticalPaddings(0, 0);

        return composite;
    }

    public void setBackground(Color color) {
        setBackground(control, color);
    }

    /**
     * Recurses through every nested Composite, so the label, the combo control and any deeper
     * children all get the same color.
     */
    private void setBackground(Control control, Color color) {
        control.setBackground(color);
        if (control instanceof Composite) {
            for (Control c : ((Composite) control).getChildren()) {
                setBackground(c, color);
            }
        }
    }

    public Control getControl() {
        return control;
    }

    public TimelineModel getModel() {
        return model;
    }

    public void setModel(TimelineModel model) {
        // Passing the current model again does nothing, so the listener is never added twice to
        // one model.
        if (model == this.model)
            return;

        // Detaching from the old model first means only the current model drives this controller;
        // null is accepted and leaves the combo unlinked.
        if (this.model != null) {
            this.model.getPropertyChangeSupport().removePropertyChangeListener(
                    this);
        }
        this.model = model;
        if (model != null) {
            model.getPropertyChangeSupport().addPropertyChangeListener(this);
        }
        update();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        update();
    }

    public void update() {
        // Also returns once the control is disposed, because the model can still fire precision
        // events after the widget is gone.
        if (model == null || getControl().isDisposed())
            return;

        TimelineView view = TimelineView.findView(model.getPrecision());
        if (view != null) {
            // setSelection calls back into selectionChanged; the flag makes that callback return
            // before it writes the value back, lays out again or logs a usage event.
            updating = true;
            combo.setSelection(new StructuredSelection(view), true);
            updating = false;
        }
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        if (updating || model == null)
            return;

        if (event.getSelection().isEmpty())
            return;

        Object element = ((IStructuredSelection) event.getSelection())
                .getFirstElement();
        // The cast holds because the combo's input holds only TimelineView constants. An equal
        // precision fires no model event, but the layout and tracking below still run.
        model.setPrecision(((TimelineView) element).getValue());
        control.getParent().layout();
        VerifyUI20141031.getUsageDataCollector().trackEvent("Gantt",
                "GanttChangeTimeline");
    }

}
