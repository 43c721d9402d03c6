// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.util;

import java.util.Collection;

/**
 * Counts the marker refs of a sheet's topics. It is the event source of "resourceRefs", fired
 * when a topic of the sheet gains or loses a marker ref, or a topic is added or removed.
 */
public interface IMarkerRefCounter {

    /**
     * @return the ids of the markers that the sheet's topics refer to, in tree order; a copy
     */
    Collection<String> getCountedRefs();

}
