// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.marker;

import java.util.List;

import org.fenbevo.core.INamed;

/**
 * A named group of markers in a marker sheet, e.g. "priorityMarkers".
 */
public interface IMarkerGroup extends INamed {

    String getId();

    /**
     * @return the markers in order; a copy
     */
    List<IMarker> getMarkers();

    IMarkerSheet getParent();

}
