/*
 * A RangeModel that forwards reads and writes to a replaceable source model and re-fires the
 * source's property changes to its own listeners. Listeners registered on the proxy therefore stay
 * attached when the source is swapped. With no source, the getters report 0 and disabled, and the
 * setters do nothing.
 */
package org.fenbevo.ui.gantt2.gefext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.draw2d.RangeModel;

public class RangeModelProxy implements RangeModel, PropertyChangeListener {

    private RangeModel source = null;

    /**
     * Listeners of the proxy itself; events are fired with the proxy as their source.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    /**
     * Detaches from the old source before attaching to the new one, so only the current source's
     * changes reach the proxy's listeners; null leaves the proxy unbound.
     */
    public void setSource(RangeModel source) {
        if (this.source != null)
            this.source.removePropertyChangeListener(this);
        this.source = source;
        if (this.source != null)
            this.source.addPropertyChangeListener(this);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public int getExtent() {
        return source == null ? 0 : source.getExtent();
    }

    public int getMaximum() {
        return source == null ? 0 : source.getMaximum();
    }

    public int getMinimum() {
        return source == null ? 0 : source.getMinimum();
    }

    public int getValue() {
        return source == null ? 0 : source.getValue();
    }

    public boolean isEnabled() {
        return source == null ? false : source.isEnabled();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * Unlike the single setters, setAll has no equality check and forwards whenever a source
     * exists.
     */
    public void setAll(int min, int extent, int max) {
        if (source != null)
            source.setAll(min, extent, max);
    }

    public void setExtent(int extent) {
        // Skips forwarding when the value already matches; with no source getExtent is 0, so
        // setExtent(0) returns here and any other value is dropped by the null check.
        if (extent == getExtent())
            return;
        if (source != null)
            source.setExtent(extent);
    }

    public void setMaximum(int max) {
        if (max == getMaximum())
            return;
        if (source != null)
            source.setMaximum(max);
    }

    public void setMinimum(int min) {
        if (min == getMinimum())
            return;
        if (source != null)
            source.setMinimum(min);
    }

    public void setValue(int value) {
        if (value == getValue())
            return;
        if (source != null)
            source.setValue(value);
    }

    /**
     * Re-fires the source's name and values under the proxy; PropertyChangeSupport does not fire
     * when old and new values are equal and non-null.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        support.firePropertyChange(evt.getPropertyName(), evt.getOldValue(),
                evt.getNewValue());
    }

}
