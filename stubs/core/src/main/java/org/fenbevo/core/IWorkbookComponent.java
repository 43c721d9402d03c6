// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * An element that belongs to a workbook.
 */
public interface IWorkbookComponent {

    String getId();

    /**
     * @return the workbook that created this element; never <code>null</code>
     */
    IWorkbook getOwnedWorkbook();

    /**
     * @return <code>true</code> when the element is not (or no longer) part of its workbook's
     *         content
     */
    boolean isOrphan();

}
