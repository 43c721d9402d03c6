// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * A sheet of a workbook: a titled page that holds one topic tree.
 */
public interface ISheet extends IWorkbookComponent, ITitled, IAdaptable {

    String getId();

    /**
     * @return the root (central) topic of the sheet; never <code>null</code>
     */
    ITopic getRootTopic();

    ILegend getLegend();

}
