// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.io.IStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sheet's content as JSON: {"title", "rootTopic": topic}, a topic being {"id", "title",
 * "labels", "markers", "children": {type: [topic...]}}. The host model holds no attachments, so
 * nothing goes to the resource storage.
 */
public class SheetSerializer {

    private final ISheet sheet;

    public SheetSerializer(ISheet sheet, IStorage resources) {
        this.sheet = sheet;
    }

    public JSONObject serialize() {
        return new JSONObject().put("title", sheet.getTitleText()) //$NON-NLS-1$
                .put("rootTopic", serialize(sheet.getRootTopic())); //$NON-NLS-1$
    }

    private static JSONObject serialize(ITopic topic) {
        JSONObject children = new JSONObject();
        for (String type : new String[] { ITopic.ATTACHED, ITopic.DETACHED, ITopic.SUMMARY }) {
            JSONArray array = new JSONArray();
            for (ITopic child : topic.getChildren(type))
                array.put(serialize(child));
            if (!array.isEmpty())
                children.put(type, array);
        }
        JSONArray markers = new JSONArray();
        topic.getMarkerRefs().forEach(ref -> markers.put(ref.getMarkerId()));
        return new JSONObject().put("id", topic.getId()).put("title", topic.getTitleText()) //$NON-NLS-1$ //$NON-NLS-2$
                .put("labels", new JSONArray(topic.getLabels())).put("markers", markers) //$NON-NLS-1$ //$NON-NLS-2$
                .put("children", children); //$NON-NLS-1$
    }

}
