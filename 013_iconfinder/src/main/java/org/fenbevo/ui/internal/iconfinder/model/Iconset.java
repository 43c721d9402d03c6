package org.fenbevo.ui.internal.iconfinder.model;

import org.json.JSONObject;

/**
 * A set of icons of one design.
 */
public class Iconset {

    private final JSONObject json;

    public Iconset(JSONObject json) {
        this.json = json;
    }

    public String getIdentifier() {
        return json.optString("identifier"); //$NON-NLS-1$
    }

    public String getName() {
        return json.optString("name"); //$NON-NLS-1$
    }

    public int getIconsCount() {
        return json.optInt("icons_count"); //$NON-NLS-1$
    }

}
