// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.util;

import java.util.Collection;

/**
 * Counts the labels of a sheet's topics. It is the event source of "resourceRefs", fired when a
 * topic of the sheet changes its labels, or a topic is added or removed.
 */
public interface ILabelRefCounter {

    /**
     * @return the labels that the sheet's topics carry, in tree order; a copy
     */
    Collection<String> getCountedRefs();

}
