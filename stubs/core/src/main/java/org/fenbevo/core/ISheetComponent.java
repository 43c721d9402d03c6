// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * An element that lives in a sheet.
 */
public interface ISheetComponent extends IWorkbookComponent {

    /**
     * @return the sheet the element lives in, or <code>null</code> when it is not attached to a
     *         sheet
     */
    ISheet getOwnedSheet();

}
