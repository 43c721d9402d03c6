// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerSheet;

public class MarkerSheet implements IMarkerSheet {

    private final List<IMarkerGroup> groups = new ArrayList<IMarkerGroup>();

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
