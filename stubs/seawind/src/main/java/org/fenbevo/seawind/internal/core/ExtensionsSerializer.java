// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.io.IStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workbook's extensions as JSON: {"extensions": [{"provider", "content"}...]}.
 */
public class ExtensionsSerializer {

    private final IWorkbookExtensionManager manager;

    public ExtensionsSerializer(IWorkbookExtensionManager manager, IStorage resources) {
        this.manager = manager;
    }

    public JSONObject serialize() {
        JSONArray array = new JSONArray();
        for (IWorkbookExtension extension : manager.getExtensions())
            array.put(new JSONObject().put("provider", extension.getProviderName()) //$NON-NLS-1$
                    .put("content", extension.getContent())); //$NON-NLS-1$
        return new JSONObject().put("extensions", array); //$NON-NLS-1$
    }

}
