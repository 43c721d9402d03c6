// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.plain.Sheet;
import org.fenbevo.core.plain.Workbook;
import org.fenbevo.core.util.ObjectRefManager;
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
        JSONArray extensions = object.optJSONArray("extensions"); //$NON-NLS-1$
        for (int i = 0; extensions != null && i < extensions.length(); i++) {
            JSONObject extensionObject = extensions.getJSONObject(i);
            ITopicExtension extension = topic.createExtension(extensionObject
                    .getString("provider")); //$NON-NLS-1$
            fill(extension.getContent(), extensionObject.getJSONObject("content")); //$NON-NLS-1$
            JSONArray refs = extensionObject.getJSONArray("resourceRefs"); //$NON-NLS-1$
            for (int j = 0; j < refs.length(); j++)
                extension.addResourceRef(workbook.createResourceRef(refs.getJSONObject(j)
                        .getString("type"), refs.getJSONObject(j).getString("id"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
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

    private static void fill(ITopicExtensionElement element, JSONObject object) {
        JSONObject attributes = object.getJSONObject("attributes"); //$NON-NLS-1$
        for (String key : attributes.keySet())
            element.setAttribute(key, attributes.getString(key));
        element.setTextContent(object.optString("text", null)); //$NON-NLS-1$
        JSONArray children = object.getJSONArray("children"); //$NON-NLS-1$
        for (int i = 0; i < children.length(); i++)
            fill(element.createChild(children.getJSONObject(i).getString("name")), //$NON-NLS-1$
                    children.getJSONObject(i));
    }

    /**
     * Adds to the workbook the files that its "file-entry" references name and that the resource
     * storage holds (under the hash of the entry path).
     */
    public void loadResources(IStorage resources) throws IOException {
        IInputSource source = resources.getInputSource();
        for (String path : workbook.getAdapter(ObjectRefManager.class).getRefsFor(workbook,
                "file-entry")) { //$NON-NLS-1$
            String hash = new PathInfo(path).hash;
            if (!source.hasEntry(hash))
                continue;
            InputStream input = source.openEntryStream(hash);
            try {
                workbook.getManifest().addFileEntry(path, input.readAllBytes());
            } finally {
                input.close();
            }
        }
    }

}
