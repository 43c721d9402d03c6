// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

/**
 * The password protection of a workbook ref; the stand-in's workbook files have none.
 */
public class WorkbookRefEncryptable {

}
