// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.marker;

/**
 * A topic's reference to a marker, by marker id.
 */
public interface IMarkerRef {

    String getMarkerId();

    /**
     * @return the marker of the id in the owning workbook's marker sheet, or <code>null</code>
     */
    IMarker getMarker();

}
