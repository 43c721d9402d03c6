// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import org.fenbevo.core.IWorkbookExtensionManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds to a workbook the extensions that {@link ExtensionsSerializer} writes.
 */
public class ExtensionsDeserializer {

    public void deserialize(IWorkbookExtensionManager manager, JSONObject object) {
        JSONArray array = object.optJSONArray("extensions"); //$NON-NLS-1$
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject extension = array.getJSONObject(i);
            manager.createExtension(extension.getString("provider")) //$NON-NLS-1$
                    .setContent(extension.optString("content", null)); //$NON-NLS-1$
        }
    }

}
