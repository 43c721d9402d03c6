// Host stand-in: the viewer of a page of the host's mind-map editor.
package org.fenbevo.ui.mindmap;

import org.fenbevo.core.ISheet;
import org.fenbevo.gef.IGraphicalViewer;

public interface IMindMapViewer extends IGraphicalViewer {

    ISheet getSheet();

}
