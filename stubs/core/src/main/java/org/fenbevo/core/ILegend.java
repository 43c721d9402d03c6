// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * The legend of a sheet: what its markers stand for.
 */
public interface ILegend {

    /**
     * @return the description of the marker, which is the marker's name in the workbook's marker
     *         sheet, or <code>null</code> for an unknown marker
     */
    String getMarkerDescription(String markerId);

}
