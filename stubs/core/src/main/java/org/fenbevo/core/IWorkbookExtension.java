// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * Data that a plug-in keeps with a workbook, under its provider name.
 */
public interface IWorkbookExtension {

    String getProviderName();

    String getContent();

    void setContent(String content);

}
