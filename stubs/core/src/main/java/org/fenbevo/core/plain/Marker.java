// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;

public class Marker implements IMarker {

    private final MarkerGroup parent;

    private final String id;

    private final String name;

    Marker(MarkerGroup parent, String id, String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public IMarkerGroup getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return id;
    }

}
