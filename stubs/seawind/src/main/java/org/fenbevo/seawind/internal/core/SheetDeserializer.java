// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.plain.Sheet;
import org.fenbevo.core.plain.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills sheets of a workbook from the JSON that {@link SheetSerializer} writes.
 */
public class SheetDeserializer {

    private final Workbook workbook;

    public SheetDeserializer(Workbook workbook) {
        this.workbook = workbook;
    }

    public void deserialize(Sheet sheet, JSONObject object) {
        JSONObject root = object.optJSONObject("rootTopic"); //$NON-NLS-1$
        if (root != null)
            fill(sheet.getRootTopic(), root);
    }

    private void fill(ITopic topic, JSONObject object) {
        topic.setTitleText(object.optString("title", null)); //$NON-NLS-1$
        JSONArray labels = object.optJSONArray("labels"); //$NON-NLS-1$
        if (labels != null) {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < labels.length(); i++)
                list.add(labels.getString(i));
            topic.setLabels(list);
        }
        JSONArray markers = object.optJSONArray("markers"); //$NON-NLS-1$
        for (int i = 0; markers != null && i < markers.length(); i++)
            topic.addMarker(markers.getString(i));
        JSONObject children = object.optJSONObject("children"); //$NON-NLS-1$
        if (children == null)
            return;
        for (String type : children.keySet()) {
            JSONArray array = children.getJSONArray(type);
            for (int i = 0; i < array.length(); i++) {
                ITopic child = workbook.createTopic();
                topic.add(child, type);
                fill(child, array.getJSONObject(i));
            }
        }
    }

    /**
     * Loads the attachments the sheets refer to; the host model holds none.
     */
    public void loadResources(IStorage resources) {
    }

}
