package org.fenbevo.ui.internal.iconfinder.model;

import org.json.JSONObject;

/**
 * One file format of a raster: its type (e.g. "png"), its preview and its download address.
 */
public class Format {

    private final JSONObject json;

    public Format(JSONObject json) {
        this.json = json;
    }

    public String getFormatType() {
        return json.optString("format"); //$NON-NLS-1$
    }

    public String getDownloadUrl() {
        return json.optString("download_url"); //$NON-NLS-1$
    }

    public String getPreviewUrl() {
        return json.optString("preview_url"); //$NON-NLS-1$
    }

}
