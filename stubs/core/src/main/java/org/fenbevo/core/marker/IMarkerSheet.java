// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.marker;

import java.io.IOException;
import java.io.OutputStream;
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

    /**
     * Copies the group with its markers and their images into this sheet.
     * 
     * @return the new group of this sheet
     */
    IMarkerGroup importGroup(IMarkerGroup sourceGroup) throws IOException;

    /**
     * Writes the sheet as a marker sheet file; the stream stays open.
     */
    void save(OutputStream output) throws IOException;

}
