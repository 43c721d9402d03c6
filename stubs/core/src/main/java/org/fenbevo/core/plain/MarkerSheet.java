// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.Core;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerResource;
import org.fenbevo.core.marker.IMarkerResourceProvider;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.util.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marker groups in order. Saved as &lt;marker-sheet&gt; with &lt;marker-group id name&gt;
 * elements holding &lt;marker id name resource&gt; elements; the resource provider gives the
 * markers their images.
 */
public class MarkerSheet implements IMarkerSheet {

    static final String TAG_MARKER_SHEET = "marker-sheet"; //$NON-NLS-1$

    static final String TAG_MARKER_GROUP = "marker-group"; //$NON-NLS-1$

    static final String TAG_MARKER = "marker"; //$NON-NLS-1$

    static final String ATTR_ID = "id"; //$NON-NLS-1$

    static final String ATTR_NAME = "name"; //$NON-NLS-1$

    static final String ATTR_RESOURCE = "resource"; //$NON-NLS-1$

    private final List<IMarkerGroup> groups = new ArrayList<IMarkerGroup>();

    private final IMarkerResourceProvider resourceProvider;

    MarkerSheet() {
        this(null);
    }

    MarkerSheet(IMarkerResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    IMarkerResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    MarkerGroup addGroup(String groupId, String groupName) {
        MarkerGroup group = new MarkerGroup(this, groupId, groupName);
        groups.add(group);
        return group;
    }

    public List<IMarkerGroup> getMarkerGroups() {
        return new ArrayList<IMarkerGroup>(groups);
    }

    public IMarkerGroup findMarkerGroup(String groupId) {
        for (IMarkerGroup group : groups) {
            if (group.getId().equals(groupId))
                return group;
        }
        return null;
    }

    public IMarker findMarker(String markerId) {
        for (IMarkerGroup group : groups) {
            for (IMarker marker : group.getMarkers()) {
                if (marker.getId().equals(markerId))
                    return marker;
            }
        }
        return null;
    }

    public IMarkerGroup importGroup(IMarkerGroup sourceGroup) throws IOException {
        MarkerGroup group = addGroup(Core.getIdFactory().createId(), sourceGroup.getName());
        for (IMarker sourceMarker : sourceGroup.getMarkers()) {
            // Where this sheet keeps images, each one gets a path of its own, named by the new id.
            String id = Core.getIdFactory().createId();
            String path = sourceMarker.getResourcePath();
            if (path != null && resourceProvider != null)
                path = id + FileUtils.getExtension(path);
            Marker marker = group.addMarker(id, sourceMarker.getName(), path);
            IMarkerResource source = sourceMarker.getResource();
            IMarkerResource target = marker.getResource();
            if (source != null && target != null)
                FileUtils.transfer(source.getInputStream(), target.getOutputStream());
        }
        return group;
    }

    public void save(OutputStream output) throws IOException {
        Document document = WorkbookContent.newDocumentBuilder().newDocument();
        Element root = document.createElement(TAG_MARKER_SHEET);
        document.appendChild(root);
        for (IMarkerGroup group : groups) {
            Element groupElement = document.createElement(TAG_MARKER_GROUP);
            groupElement.setAttribute(ATTR_ID, group.getId());
            groupElement.setAttribute(ATTR_NAME, group.getName());
            root.appendChild(groupElement);
            for (IMarker marker : group.getMarkers()) {
                Element markerElement = document.createElement(TAG_MARKER);
                markerElement.setAttribute(ATTR_ID, marker.getId());
                markerElement.setAttribute(ATTR_NAME, marker.getName());
                if (marker.getResourcePath() != null)
                    markerElement.setAttribute(ATTR_RESOURCE, marker.getResourcePath());
                groupElement.appendChild(markerElement);
            }
        }
        WorkbookContent.transform(document, output);
    }

    /**
     * The built-in markers: the priority group (priority-1 to priority-9) and the task group with
     * the progress markers and task-pause.
     */
    public static MarkerSheet createSystemMarkerSheet() {
        MarkerSheet sheet = new MarkerSheet();

        MarkerGroup priority = sheet.addGroup("priorityMarkers", "Priority"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 1; i <= 9; i++) {
            priority.addMarker("priority-" + i, "Priority " + i); //$NON-NLS-1$ //$NON-NLS-2$
        }

        MarkerGroup task = sheet.addGroup("taskMakers", "Task"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-start", "Start"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-oct", "1/8 Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-quarter", "1/4 Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-3oct", "3/8 Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-half", "Half Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-5oct", "5/8 Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-3quar", "3/4 Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-7oct", "7/8 Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-done", "Done"); //$NON-NLS-1$ //$NON-NLS-2$
        task.addMarker("task-pause", "Pause"); //$NON-NLS-1$ //$NON-NLS-2$

        return sheet;
    }

}
