// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.plain.TopicExtensionElement;
import org.fenbevo.core.util.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sheet's content as JSON: {"title", "rootTopic": topic}, a topic being {"id", "title",
 * "labels", "markers", "extensions": [extension...], "children": {type: [topic...]}}, an extension
 * {"provider", "content": element, "resourceRefs": [{"type", "id"}...]} and an element {"name",
 * "attributes", "text", "children": [element...]}. The file of a "file-entry" reference goes to
 * the resource storage under its hash and the reference names it "resources/<hash><.ext>".
 */
public class SheetSerializer {

    private final ISheet sheet;

    private final IStorage resources;

    public SheetSerializer(ISheet sheet, IStorage resources) {
        this.sheet = sheet;
        this.resources = resources;
    }

    public JSONObject serialize() throws IOException {
        return new JSONObject().put("title", sheet.getTitleText()) //$NON-NLS-1$
                .put("rootTopic", serialize(sheet.getRootTopic())); //$NON-NLS-1$
    }

    private JSONObject serialize(ITopic topic) throws IOException {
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
        JSONArray extensions = new JSONArray();
        for (ITopicExtension extension : topic.getExtensions()) {
            JSONArray refs = new JSONArray();
            for (IResourceRef ref : extension.getResourceRefs())
                refs.put(new JSONObject().put("type", ref.getType()).put("id", serialize(ref))); //$NON-NLS-1$ //$NON-NLS-2$
            extensions.put(new JSONObject().put("provider", extension.getProviderName()) //$NON-NLS-1$
                    .put("content", serialize(extension.getContent())).put("resourceRefs", refs)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new JSONObject().put("id", topic.getId()).put("title", topic.getTitleText()) //$NON-NLS-1$ //$NON-NLS-2$
                .put("labels", new JSONArray(topic.getLabels())).put("markers", markers) //$NON-NLS-1$ //$NON-NLS-2$
                .put("extensions", extensions).put("children", children); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static JSONObject serialize(ITopicExtensionElement element) {
        JSONArray children = new JSONArray();
        for (ITopicExtensionElement child : element.getChildren())
            children.put(serialize(child));
        return new JSONObject().put("name", element.getName()) //$NON-NLS-1$
                .put("attributes", ((TopicExtensionElement) element).getAttributes()) //$NON-NLS-1$
                .put("text", element.getTextContent()).put("children", children); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the id of the reference in the JSON; a file entry's file is stored in the resource
     *         storage
     */
    private String serialize(IResourceRef ref) throws IOException {
        if (!(ref.getResource() instanceof IFileEntry))
            return ref.getResourceId();
        IFileEntry entry = (IFileEntry) ref.getResource();
        byte[] data;
        InputStream input = entry.openInputStream();
        try {
            data = input.readAllBytes();
        } finally {
            input.close();
        }
        String hash = SeawindClient.hash(data);
        if (resources != null && !resources.getInputSource().hasEntry(hash)) {
            OutputStream output = resources.getOutputTarget().openEntryStream(hash);
            try {
                output.write(data);
            } finally {
                output.close();
            }
        }
        return "resources/" + hash + FileUtils.getExtension(entry.getPath()); //$NON-NLS-1$
    }

}
