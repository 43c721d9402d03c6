// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerResource;

public class Marker implements IMarker {

    private final MarkerGroup parent;

    private final String id;

    private final String name;

    private final String resourcePath;

    Marker(MarkerGroup parent, String id, String name, String resourcePath) {
        this.parent = parent;
        this.id = id;
        this.name = name;
        this.resourcePath = resourcePath;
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

    public String getResourcePath() {
        return resourcePath;
    }

    public IMarkerResource getResource() {
        MarkerSheet sheet = (MarkerSheet) parent.getParent();
        if (resourcePath == null || sheet.getResourceProvider() == null)
            return null;
        return sheet.getResourceProvider().getMarkerResource(this);
    }

    @Override
    public String toString() {
        return id;
    }

}
