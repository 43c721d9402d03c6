package org.fenbevo.ui.internal.iconfinder.model;

import org.json.JSONObject;

/**
 * A drawing style that searches can be filtered by.
 */
public class Style {

    private final JSONObject json;

    public Style(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name"); //$NON-NLS-1$
    }

    public String getIdentifier() {
        return json.optString("identifier"); //$NON-NLS-1$
    }

}
