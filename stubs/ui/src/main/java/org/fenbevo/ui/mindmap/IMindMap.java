// Host stand-in: the mind map shown by a page of the host's mind-map editor.
package org.fenbevo.ui.mindmap;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;

/**
 * The map of one editor page (IGraphicalEditorPage.getAdapter(IMindMap.class)): its sheet, centred
 * on the sheet's root topic.
 */
public interface IMindMap {

    ISheet getSheet();

    ITopic getCentralTopic();

}
