// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.marker;

import java.util.List;

/**
 * A sheet of marker groups.
 */
public interface IMarkerSheet {

    /**
     * @return the marker groups in order; a copy
     */
    List<IMarkerGroup> getMarkerGroups();

    /**
     * @return the group of the id, or <code>null</code>
     */
    IMarkerGroup findMarkerGroup(String groupId);

    /**
     * @return the marker of the id in any group, or <code>null</code>
     */
    IMarker findMarker(String markerId);

}
