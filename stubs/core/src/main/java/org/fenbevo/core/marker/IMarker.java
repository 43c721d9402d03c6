// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.marker;

import org.fenbevo.core.INamed;

/**
 * A marker (a small icon that a topic can carry), e.g. "priority-1".
 */
public interface IMarker extends INamed {

    String getId();

    IMarkerGroup getParent();

    /**
     * @return the path of the marker's image within its sheet's resources, or <code>null</code>
     */
    String getResourcePath();

    /**
     * @return the marker's image, or <code>null</code> when it has none
     */
    IMarkerResource getResource();

}
