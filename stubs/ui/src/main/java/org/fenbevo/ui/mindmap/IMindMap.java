// Host stand-in: the mind map shown by a page of the host's mind-map editor.
package org.fenbevo.ui.mindmap;

import org.fenbevo.core.ISheet;

/**
 * The map of one editor page (IGraphicalEditorPage.getAdapter(IMindMap.class)): its sheet.
 */
public interface IMindMap {

    ISheet getSheet();

}
