// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import org.json.JSONObject;

/**
 * A sheet record: id, title, rev (a server revision, or "__HASH__" + the hash of local content not
 * yet uploaded), modification time and the content hash the server reports.
 */
public class SeawindSheet extends SElement<SeawindWorkbook> {

    private String rev;

    private String hash;

    public SeawindSheet(String id) {
        super(id, null);
    }

    public SeawindSheet(JSONObject object) {
        super(object.getString("id"), object.optString("title", null)); //$NON-NLS-1$ //$NON-NLS-2$
        this.rev = object.optString("rev", null); //$NON-NLS-1$
        this.hash = object.optString("hash", null); //$NON-NLS-1$
        setModificationTime(object.optLong("modificationTime", 0)); //$NON-NLS-1$
    }

    public JSONObject toJSON() {
        return new JSONObject().put("id", getId()).put("title", getTitle()).put("rev", rev) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .put("hash", hash).put("modificationTime", getModificationTime()); //$NON-NLS-1$ //$NON-NLS-2$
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
        return toContentHash(rev);
    }

    public void setRevAsContentHash(String hash) {
        setRev(toRev(hash));
    }

    public String getHash() {
        return hash;
    }

    public boolean isSameWith(SeawindSheet that) {
        return isSameRecord(that);
    }

}
