// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import org.json.JSONObject;

/**
 * A sheet record: id, title, rev (a server revision, or "__HASH__" + the hash of local content not
 * yet uploaded), modification time and the content hash the server reports.
 */
public class SeawindSheet extends SElement<SeawindWorkbook> implements STitled {

    private static final String HASH_REV_PREFIX = "__HASH__"; //$NON-NLS-1$

    private final String id;

    private String title;

    private String rev;

    private String hash;

    public SeawindSheet(String id) {
        this.id = id;
    }

    public SeawindSheet(JSONObject object) {
        this(object.getString("id")); //$NON-NLS-1$
        this.title = object.optString("title", null); //$NON-NLS-1$
        this.rev = object.optString("rev", null); //$NON-NLS-1$
        this.hash = object.optString("hash", null); //$NON-NLS-1$
        setModificationTime(object.optLong("modificationTime", 0)); //$NON-NLS-1$
    }

    public JSONObject toJSON() {
        return new JSONObject().put("id", id).put("title", title).put("rev", rev) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .put("hash", hash).put("modificationTime", getModificationTime()); //$NON-NLS-1$ //$NON-NLS-2$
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
        getPropertySupport().firePropertyChange("title", old, title); //$NON-NLS-1$
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        String old = this.rev;
        this.rev = rev;
        getPropertySupport().firePropertyChange("rev", old, rev); //$NON-NLS-1$
    }

    public String getRevAsContentHash() {
        return rev != null && rev.startsWith(HASH_REV_PREFIX)
                ? rev.substring(HASH_REV_PREFIX.length()) : null;
    }

    public void setRevAsContentHash(String hash) {
        setRev(HASH_REV_PREFIX + hash);
    }

    public String getHash() {
        return hash;
    }

    public boolean isSameWith(SeawindSheet that) {
        return isSameRecord(that);
    }

}
