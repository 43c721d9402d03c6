// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.beans.PropertyChangeSupport;

import org.fenbevo.core.io.IStorage;

/**
 * A workbook or sheet of a cloud working set: a JSON record with a parent, a local storage for its
 * files and property events ("title", "modificationTime", "rev", "sheets").
 */
public abstract class SElement<P> implements SSerializable {

    private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    private P parent;

    private IStorage storage;

    private long modificationTime;

    public PropertyChangeSupport getPropertySupport() {
        return propertySupport;
    }

    public P getParent() {
        return parent;
    }

    void setParent(P parent) {
        this.parent = parent;
    }

    public IStorage getStorage() {
        return storage;
    }

    public void setStorage(IStorage storage) {
        this.storage = storage;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        long old = this.modificationTime;
        this.modificationTime = modificationTime;
        propertySupport.firePropertyChange("modificationTime", old, modificationTime); //$NON-NLS-1$
    }

    /**
     * @return whether both hold the same record
     */
    protected boolean isSameRecord(SElement<?> that) {
        return that != null && toJSON().similar(that.toJSON());
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

}
