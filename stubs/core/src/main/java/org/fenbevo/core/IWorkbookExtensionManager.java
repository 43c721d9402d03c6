// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.util.List;

/**
 * The extensions of a workbook (its adapter).
 */
public interface IWorkbookExtensionManager {

    List<IWorkbookExtension> getExtensions();

    /**
     * @return the workbook's extension of the provider, made when missing
     */
    IWorkbookExtension createExtension(String providerName);

    /**
     * @return the workbook's extension of the provider, or <code>null</code>
     */
    IWorkbookExtension getExtension(String providerName);

}
