// Host stand-in: the workbook model's utilities of org.fenbevo.core.
package org.fenbevo.core.util;

import java.util.Collections;

import org.fenbevo.core.IWorkbook;

/**
 * Counts what a workbook's elements refer to (a workbook's adapter). The host model's topics hold
 * no references to file entries or other objects, so every kind has none.
 */
public class ObjectRefManager {

    /**
     * @return the entries of the kind (e.g. "file-entry") that the workbook refers to
     */
    public Iterable<String> getRefsFor(IWorkbook workbook, String type) {
        return Collections.emptyList();
    }

}
