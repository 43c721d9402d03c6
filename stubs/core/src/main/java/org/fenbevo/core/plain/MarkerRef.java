// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerRef;

public class MarkerRef implements IMarkerRef {

    private final Topic topic;

    private final String markerId;

    MarkerRef(Topic topic, String markerId) {
        this.topic = topic;
        this.markerId = markerId;
    }

    public String getMarkerId() {
        return markerId;
    }

    public IMarker getMarker() {
        return topic.getOwnedWorkbook().getMarkerSheet().findMarker(markerId);
    }

    @Override
    public String toString() {
        return markerId;
    }

}
