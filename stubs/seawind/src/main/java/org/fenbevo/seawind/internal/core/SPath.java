// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A place in the cloud folder tree: "/Root/<folder>/.../<file id>", folder titles URL-encoded.
 * Two paths are equal when they name the same place, whichever tree they belong to.
 */
public abstract class SPath {

    private SeawindFolder ownedParent;

    public SeawindFolder getOwnedParent() {
        return ownedParent;
    }

    public void setOwnedParent(SeawindFolder ownedParent) {
        this.ownedParent = ownedParent;
    }

    protected abstract String getName();

    public abstract boolean isContainer();

    public String getPath() {
        String name = getName();
        if (isContainer()) {
            try {
                name = URLEncoder.encode(name == null ? "" : name, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return (ownedParent == null ? "" : ownedParent.getPath()) + "/" + name; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SPath && ((SPath) obj).isContainer() == isContainer()
                && ((SPath) obj).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }

}
