// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.beans.PropertyChangeSupport;

import org.fenbevo.core.io.IStorage;

/**
 * A workbook or sheet of a cloud working set: a JSON record with an id, a title, a parent, a local
 * storage for its files and property events ("title", "modificationTime", "rev", "sheets"). A rev
 * is a server revision, or "__HASH__" + the hash of local content not yet uploaded.
 */
public abstract class SElement<P> implements SSerializable, STitled {

    private static final String HASH_REV_PREFIX = "__HASH__"; //$NON-NLS-1$

    private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    private final String id;

    private String title;

    private P parent;

    private IStorage storage;

    private long modificationTime;

    protected SElement(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return the content hash that the rev stands for, or null for a server revision
     */
    protected static String toContentHash(String rev) {
        return rev != null && rev.startsWith(HASH_REV_PREFIX)
                ? rev.substring(HASH_REV_PREFIX.length()) : null;
    }

    protected static String toRev(String contentHash) {
        return HASH_REV_PREFIX + contentHash;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        propertySupport.firePropertyChange("title", old, title); //$NON-NLS-1$
    }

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
