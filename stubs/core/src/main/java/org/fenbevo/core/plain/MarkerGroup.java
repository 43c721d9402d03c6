// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerSheet;

public class MarkerGroup implements IMarkerGroup {

    private final MarkerSheet parent;

    private final String id;

    private final String name;

    private final List<IMarker> markers = new ArrayList<IMarker>();

    MarkerGroup(MarkerSheet parent, String id, String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
    }

    Marker addMarker(String markerId, String markerName) {
        return addMarker(markerId, markerName, null);
    }

    Marker addMarker(String markerId, String markerName, String resourcePath) {
        Marker marker = new Marker(this, markerId, markerName, resourcePath);
        markers.add(marker);
        return marker;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<IMarker> getMarkers() {
        return new ArrayList<IMarker>(markers);
    }

    public IMarkerSheet getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return id;
    }

}
