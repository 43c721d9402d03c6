// Host stand-in: the viewer of a page of the mind-map editor, on one sheet.
package org.fenbevo.ui.internal.editor;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.GraphicalViewer;
import org.fenbevo.ui.mindmap.IMindMapViewer;

public class MindMapViewer extends GraphicalViewer implements IMindMapViewer {

    public ISheet getSheet() {
        return (ISheet) getInput();
    }

    /**
     * IWorkbook: the workbook of the sheet.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IWorkbook.class && getSheet() != null)
            return adapter.cast(getSheet().getOwnedWorkbook());
        return super.getAdapter(adapter);
    }

}
