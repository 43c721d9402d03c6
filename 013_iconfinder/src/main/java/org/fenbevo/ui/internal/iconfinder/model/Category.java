package org.fenbevo.ui.internal.iconfinder.model;

import org.json.JSONObject;

/**
 * A category that searches can be filtered by.
 */
public class Category {

    private final JSONObject json;

    public Category(JSONObject json) {
        this.json = json;
    }

    public String getNme() {
        return json.optString("name"); //$NON-NLS-1$
    }

    public String getIdentifier() {
        return json.optString("identifier"); //$NON-NLS-1$
    }

}
