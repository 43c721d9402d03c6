/*
 * Wraps one JSON object from the icon service and reads each field on demand with org.json's opt
 * getters, which give 0, false or null for a missing key instead of throwing.
 */
package org.fenbevo.ui.internal.iconfinder.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An icon as the icon service describes it. Icons compare by id.
 */
public class Icon {

    private final JSONObject json;

    public Icon(JSONObject json) {
        this.json = json;
    }

    public int getIconId() {
        return json.optInt("icon_id"); //$NON-NLS-1$
    }

    public boolean isPremium() {
        return json.optBoolean("is_premium"); //$NON-NLS-1$
    }

    /**
     * Builds a new list on each call; a missing raster_sizes array gives an empty list.
     */
    public List<Raster> getRasterSizes() {
        List<Raster> rasters = new ArrayList<Raster>();
        JSONArray array = json.optJSONArray("raster_sizes"); //$NON-NLS-1$
        for (int i = 0; array != null && i < array.length(); i++) {
            rasters.add(new Raster(array.optJSONObject(i)));
        }
        return rasters;
    }

    /**
     * Only the id counts, so two wrappers with the same icon_id are equal for contains or as map
     * keys.
     */
    public int hashCode() {
        return getIconId();
    }

    public boolean equals(Object obj) {
        return obj instanceof Icon && ((Icon) obj).getIconId() == getIconId();
    }

}
