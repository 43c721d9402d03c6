package org.fenbevo.ui.internal.iconfinder.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One pixel size of an icon, with the formats it comes in.
 */
public class Raster {

    private final JSONObject json;

    public Raster(JSONObject json) {
        this.json = json;
    }

    public int getSize() {
        return json.optInt("size"); //$NON-NLS-1$
    }

    public List<Format> getFormats() {
        List<Format> formats = new ArrayList<Format>();
        JSONArray array = json.optJSONArray("formats"); //$NON-NLS-1$
        for (int i = 0; array != null && i < array.length(); i++) {
            formats.add(new Format(array.optJSONObject(i)));
        }
        return formats;
    }

}
