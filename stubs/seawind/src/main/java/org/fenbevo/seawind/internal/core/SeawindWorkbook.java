// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workbook record: id, title, modification time, its sheets in order and the rev of its
 * extensions ("extensions": {"rev": ...}).
 */
public class SeawindWorkbook extends SElement<SeawindWorkingSet> {

    private List<SeawindSheet> sheets = new ArrayList<SeawindSheet>();

    private String extensionsRev;

    private String extensionsHash;

    public SeawindWorkbook(String id) {
        super(id, null);
    }

    public SeawindWorkbook(JSONObject object) {
        super(object.getString("id"), object.optString("title", null)); //$NON-NLS-1$ //$NON-NLS-2$
        setModificationTime(object.optLong("modificationTime", 0)); //$NON-NLS-1$
        JSONArray array = object.optJSONArray("sheets"); //$NON-NLS-1$
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                SeawindSheet sheet = new SeawindSheet(array.getJSONObject(i));
                sheet.setParent(this);
                sheets.add(sheet);
            }
        }
        JSONObject extensions = object.optJSONObject("extensions"); //$NON-NLS-1$
        if (extensions != null) {
            this.extensionsRev = extensions.optString("rev", null); //$NON-NLS-1$
            this.extensionsHash = extensions.optString("hash", null); //$NON-NLS-1$
        }
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (SeawindSheet sheet : sheets)
            array.put(sheet.toJSON());
        JSONObject object = new JSONObject().put("id", getId()).put("title", getTitle()) //$NON-NLS-1$ //$NON-NLS-2$
                .put("modificationTime", getModificationTime()).put("sheets", array); //$NON-NLS-1$ //$NON-NLS-2$
        if (extensionsRev != null)
            object.put("extensions", new JSONObject().put("rev", extensionsRev) //$NON-NLS-1$ //$NON-NLS-2$
                    .put("hash", extensionsHash)); //$NON-NLS-1$
        return object;
    }

    /**
     * @return a copy of the sheets in order
     */
    public List<SeawindSheet> getSheets() {
        return new ArrayList<SeawindSheet>(sheets);
    }

    public SeawindSheet findSheet(String sheetId) {
        for (SeawindSheet sheet : sheets) {
            if (sheet.getId().equals(sheetId))
                return sheet;
        }
        return null;
    }

    public void addSheet(SeawindSheet sheet) {
        List<SeawindSheet> old = getSheets();
        sheet.setParent(this);
        sheets.add(sheet);
        fireSheets(old);
    }

    public void removeSheet(SeawindSheet sheet) {
        List<SeawindSheet> old = getSheets();
        if (sheets.remove(sheet)) {
            sheet.setParent(null);
            fireSheets(old);
        }
    }

    public void moveSheet(SeawindSheet sheet, int index) {
        int oldIndex = sheets.indexOf(sheet);
        if (oldIndex < 0 || oldIndex == index)
            return;
        List<SeawindSheet> old = getSheets();
        sheets.remove(oldIndex);
        sheets.add(Math.min(index, sheets.size()), sheet);
        fireSheets(old);
    }

    /**
     * Puts the sheets in the order of the ids; sheets not named keep their order after them.
     */
    public void reorderSheets(List<String> sheetIds) {
        if (sheetIds == null)
            return;
        List<SeawindSheet> old = getSheets();
        List<SeawindSheet> ordered = new ArrayList<SeawindSheet>();
        for (String sheetId : sheetIds) {
            SeawindSheet sheet = findSheet(sheetId);
            if (sheet != null && !ordered.contains(sheet))
                ordered.add(sheet);
        }
        for (SeawindSheet sheet : old) {
            if (!ordered.contains(sheet))
                ordered.add(sheet);
        }
        if (ordered.equals(old))
            return;
        sheets = ordered;
        fireSheets(old);
    }

    public List<String> getSheetOrder() {
        List<String> order = new ArrayList<String>();
        for (SeawindSheet sheet : sheets)
            order.add(sheet.getId());
        return order;
    }

    private void fireSheets(List<SeawindSheet> old) {
        getPropertySupport().firePropertyChange("sheets", old, getSheets()); //$NON-NLS-1$
    }

    public String getExtensionsRev() {
        return extensionsRev;
    }

    public void setExtensionsRev(String extensionsRev) {
        String old = this.extensionsRev;
        this.extensionsRev = extensionsRev;
        getPropertySupport().firePropertyChange("rev", old, extensionsRev); //$NON-NLS-1$
    }

    public String getExtensionsHash() {
        return extensionsHash;
    }

    public String getExtensionsRevAsContentHash() {
        return toContentHash(extensionsRev);
    }

    public void setExtensionsRevAsContentHash(String hash) {
        setExtensionsRev(toRev(hash));
    }

    public boolean isSameWith(SeawindWorkbook that) {
        return isSameRecord(that);
    }

}
