/*
 * Feedback that, while active, listens to its host's status and turns each status change into hook
 * calls for subclasses. Preselection, selection and focus each have an on and off hook, and every
 * change also reaches handleOtherStatusChange.
 */
package org.fenbevo.ui.gantt2.gefext;

import org.fenbevo.gef.status.IStatusListener;
import org.fenbevo.gef.status.StatusEvent;

public class SelectionFeedback extends AbstractFeedback
        implements IStatusListener {

    @Override
    public void activate() {
        super.activate();
        getHost().getStatus().addStatusListener(this);
    }

    @Override
    public void deactivate() {
        getHost().getStatus().removeStatusListener(this);
        super.deactivate();
    }

    /**
     * Bits are tested one by one in a fixed order. For example, key 6 with newValue true calls
     * onPreselected and then onSelected.
     */
    public final void statusChanged(StatusEvent event) {
        // preselection bit
        if ((event.key & 4) != 0) {
            if (event.newValue)
                onPreselected();
            else
                onDepreselected();
        }
        // selection bit
        if ((event.key & 2) != 0) {
            if (event.newValue)
                onSelected();
            else
                onDeselected();
        }
        // focus bit
        if ((event.key & 8) != 0) {
            if (event.newValue)
                onFocused();
            else
                onDefocused();
        }
        // Receives every event with its raw key, including those already dispatched above.
        handleOtherStatusChange(event.key, event.newValue);
    }

    protected void onPreselected() {
    }

    protected void onDepreselected() {
    }

    protected void onSelected() {
    }

    protected void onDeselected() {
    }

    protected void onFocused() {
    }

    protected void onDefocused() {
    }

    protected void handleOtherStatusChange(int key, boolean newValue) {
    }

}
