// Host stand-in: the marker image provider of the host's workbook model.
package org.fenbevo.core.marker;

/**
 * Gives the markers of a sheet their images.
 */
public interface IMarkerResourceProvider {

    /**
     * @return the image of the marker, or <code>null</code> when the marker has none
     */
    IMarkerResource getMarkerResource(IMarker marker);

}
